/*
 * Process-wide ViewModel factory: the first Context passed to getInstance fixes the CloudManager
 * it uses, and later calls ignore their context. create builds QuestionnaireModel with that
 * manager and leaves every other class to NewInstanceFactory's no-argument construction.
 */
package com.lanvalio.bic.lighter.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.cloud.CloudManager;

final class Factory extends ViewModelProvider.NewInstanceFactory {
	// -,- Debug -,-
	private static final String DTAG = "ViewModelsFactory";

	// -,- Instance -,-
	private static Factory instance;

	// -,- Attributes -,-
	private final CloudManager mCloudManager;

	private Factory(Context context) {
		mCloudManager = CloudManager.getInstance(context);
	}

	static synchronized Factory getInstance(Context context) {
		if (instance == null) {
			instance = new Factory(context);
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	@NonNull
	@Override
	public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
		Log.i(DTAG, "Request to create model for " + modelClass.getName());
		final String name = modelClass.getName();

		// Classes are compared by exact name, so only QuestionnaireModel itself matches, not a
		// subclass.
		if (QuestionnaireModel.class.getName().equals(name)) {
			return (T) new QuestionnaireModel(mCloudManager);
		}

		return super.create(modelClass);
	}
}
