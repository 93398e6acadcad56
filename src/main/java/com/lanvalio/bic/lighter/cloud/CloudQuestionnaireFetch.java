/*
 * Fetches the questionnaire with a GET on the questionnaire URL through the shared Volley queue
 * and passes the outcome back to a CloudQuestionnaire. send cancels any pending request under the
 * same tag, marks the questionnaire as fetching, then enqueues a new request. parseNetworkResponse
 * decodes the body and hands the result to the questionnaire before returning success. The success
 * listener then only logs, while the error listener also reports the error to the questionnaire.
 */
package com.lanvalio.bic.lighter.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.ErrorUtil;
import com.lanvalio.appkit.http.GsonHttpRequest;

// fetch questionnaire
class CloudQuestionnaireFetch {

	private static final String DTAG = "CloudQuestionsReq";
	private final CloudSettings mSettings;
	private final CloudQuestionnaire mQuestionnaire;

	CloudQuestionnaireFetch(CloudSettings settings, CloudQuestionnaire questionnaire) {
		mSettings = settings;
		mQuestionnaire = questionnaire;
	}

	void send() {
		// Cancelling by tag keeps an older fetch from delivering its result after this one.
		mSettings.getRequestQueue().cancelAll(DTAG);
		mQuestionnaire.fetching();
		new QuestionsReq().send();
	}

	private class QuestionsReq extends GsonHttpRequest<CloudQuestions> {

		public QuestionsReq() {
			super(DTAG,
			      mSettings.getRequestQueue(),
			      CloudQuestions.class, mSettings.getGson(), Request.Method.GET,
			      mSettings.getQuestionnaireUrl(), null,
			      mResponseListener,
			      mErrorListener);
		}

		@Override
		protected Response<CloudQuestions> parseNetworkResponse(NetworkResponse response) {
			String parsed = parseNetworkResponseAsString(response);
			final CloudQuestions data;
			try {
				data = mSettings.getGson().fromJson(parsed, CloudQuestions.class);
			} catch (Throwable t) {
				// A Gson failure becomes a ParseError, which Volley delivers to mErrorListener, so
				// the questionnaire receives error() instead of fetched().
				return Response.error(new ParseError(t));
			}
			// Runs on the thread that parses the response, before the response listener is called
			// on the delivery thread.
			mQuestionnaire.fetched(data);
			return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
		}
	}

	/**
	 * These field initialisers run when the outer object is built, so both listeners are set
	 * before send can create a QuestionsReq.
	 */
	private final Response.Listener<CloudQuestions> mResponseListener =
			questions -> Log.i(DTAG, "Successfully fetched " + questions);

	private final Response.ErrorListener mErrorListener = error -> {
		Log.e(DTAG, "Failed to fetch Questionnaire " + error);
		Log.e(DTAG, "Server Error Header -> " + ErrorUtil.dumpServerErrorHeader(error));
		Log.e(DTAG, "Server Error Body   -> " + ErrorUtil.dumpServerErrorBody(error));
		CloudQuestionnaireFetch.this.mQuestionnaire.error(error);
	};
}
