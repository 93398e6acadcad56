/*
 * Builds ViewModelProviders backed by the activity's ViewModelStore and the shared Factory, so an
 * activity and its fragments get the same model instances.
 */
package com.lanvalio.bic.lighter.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

public final class Providers {

	public static ViewModelProvider of(@NonNull FragmentActivity fragmentActivity) {
		return new ViewModelProvider(fragmentActivity.getViewModelStore(), Factory.getInstance(fragmentActivity));
	}

	public static ViewModelProvider of(@NonNull Fragment fragment) {
		// Both calls throw IllegalStateException if the fragment is not attached.
		final Context context = fragment.requireContext();
		final FragmentActivity fragmentActivity = fragment.requireActivity();
		return new ViewModelProvider(fragmentActivity.getViewModelStore(), Factory.getInstance(context));
	}
}
