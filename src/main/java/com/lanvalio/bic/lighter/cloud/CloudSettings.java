/*
 * Gathers what the cloud requests need: the shared Volley queue, a Gson instance, URLs built from
 * the configured cloud base URL, values read from the app settings, and the Firebase sign-in
 * state. The base URL is parsed once in the constructor. The questionnaire URL is fixed then,
 * while the timestamp URL is built on each call. The Firebase token and user id start null and are
 * set together.
 */
package com.lanvalio.bic.lighter.cloud;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvalio.appkit.http.HttpRequestManager;
import com.lanvalio.bic.lighter.APPSettings;
import com.lanvalio.bic.lighter.APPSettingsManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

public class CloudSettings {

	private final HttpUrl         mCloudAiUrl;
	private final String          mQuestionnaireUrl;
	private final Gson            mGson       = new GsonBuilder().create();
	@Nullable
	private       String          mFirebaseToken = null;
	@Nullable
	private       String          mFirebaseUserId = null;
	private final APPSettings     mSettings;
	private final RequestQueue    mRequestQueue;


	CloudSettings(@Nonnull Context context) {
		mSettings = APPSettingsManager.getInstance(context)
		                              .getSettings();
		mRequestQueue = HttpRequestManager.getInstance(context)
		                                  .getRequestQueue();
		// The configured URL must parse as http or https. HttpUrl.parse returns null otherwise,
		// and the next statement then throws.
		mCloudAiUrl = HttpUrl.parse(mSettings.getCloudAiUrl());
		// A base path of /api/ yields /api/survey, because OkHttp replaces a trailing empty
		// segment. The install ID is added as app_id.
		mQuestionnaireUrl = mCloudAiUrl.newBuilder()
		                               .addPathSegments("survey")
		                               .addQueryParameter("app_id", mSettings.installID())
		                               .build()
		                               .toString();
	}

	Gson getGson() {
		return mGson;
	}

	@Nonnull
	RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * These getters read through to APPSettings on each call, without copying values here.
	 */
	String getAwsAccessKey() {
		return mSettings.getAwsAccessKey();
	}

	String getAwsSecretKey() {
		return mSettings.getAwsSecretKey();
	}

	FServiceAccount getFServiceAccount() {
		return mSettings.getFServiceAccount();
	}

	/**
	 * Stores both values together; isFirebaseAuthenticated needs both to be non-null.
	 */
	synchronized void setFirebaseAuthToken(String userUID, String idToken) {
		mFirebaseToken = idToken;
		mFirebaseUserId = userUID;
	}

	String getFirebaseToken() {
		return mFirebaseToken;
	}

	String getFirebaseUserId() {
		return mFirebaseUserId;
	}

	boolean isFirebaseAuthenticated() {
		return mFirebaseToken != null && mFirebaseUserId != null;
	}

	String getInstallID() {
		return mSettings.installID();
	}

	String getAppVersion() {
		return mSettings.getVersion();
	}

	String getAppToken() {
		return mSettings.getFcmToken();
	}

	synchronized void setDataCollectTimestamp(long timestamp) {
		mSettings.setLastDataCollectedTime(timestamp);
	}

	@Nonnull
	String getDataCollectTimestampUrl(@Nonnull String mac) {
		// Turns "AA:BB:CC:11:22:33" into "aabbcc112233". The segment "last_ts/" leaves a trailing
		// slash on the path, before the dtype and bdaddr query values.
		final String bdAddr = mac.replace(":", "").toLowerCase();
		return mCloudAiUrl.newBuilder()
		                  .addPathSegments("last_ts/")
		                  .addQueryParameter("dtype", "sen")
		                  .addQueryParameter("bdaddr", bdAddr)
		                  .build()
		                  .toString();
	}

	@Nonnull
	String getQuestionnaireUrl() {
		return mQuestionnaireUrl;
	}
}
