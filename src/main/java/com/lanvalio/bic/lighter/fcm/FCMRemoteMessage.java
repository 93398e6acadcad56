/*
 * Envelope parsed from the "payload" string: event names the kind of message and data holds its
 * untyped body. Both dataToString and toString serialize only data, so a logged message leaves out
 * its event.
 */
package com.lanvalio.bic.lighter.fcm;

import com.lanvalio.appkit.GsonUtils;

public class FCMRemoteMessage {

	private String event = null;
	private Object data = null;

	public FCMRemoteMessage () {
	}

	public FCMRemoteMessage setEvent(final String event) {
		this.event = event;
		return this;
	}

	public String getEvent() {
		return event;
	}

	public FCMRemoteMessage setData(final Object data) {
		this.data = data;
		return this;
	}

	public Object getData() {
		return data;
	}

	String dataToString() {
		return GsonUtils.mGson.toJson(data);
	}

	@Override
	public String toString() {
		return GsonUtils.mGson.toJson(data);
	}
}
