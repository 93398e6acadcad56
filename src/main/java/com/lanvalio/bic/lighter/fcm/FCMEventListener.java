/*
 * Abstract listener whose questionnaire callback does nothing; subclasses override it to receive
 * the title and body.
 */
package com.lanvalio.bic.lighter.fcm;

import com.lanvalio.appkit.GenericEventListener;

public abstract class FCMEventListener implements GenericEventListener {
	public FCMEventListener() {
		super();
	}
	public void onQuestionnaireAvailable(String title, String message) { }
}
