/*
 * Holds a questionnaire notification's title and message as parsed from JSON. Both start as empty
 * strings, so a field absent from the JSON stays empty and makes isInvalid return true.
 */
package com.lanvalio.bic.lighter.fcm;

import com.google.common.base.MoreObjects;

class FCMEventQuestionnaire {
	private String title;
	private String message;

	public FCMEventQuestionnaire() {
		title = "";
		message = "";
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	boolean isInvalid() {
		return  title == null || title.isEmpty() ||
				message == null || message.isEmpty();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("title", title)
				.add("message", message)
				.toString();
	}
}
