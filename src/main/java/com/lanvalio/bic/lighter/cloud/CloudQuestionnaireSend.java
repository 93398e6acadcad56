/*
 * Packs every answer in the questionnaire into a survey session record, writes it as a TLV file
 * and uploads that file with the S3 upload request. send marks the questionnaire as sending and
 * collects responses from each question in iteration order. It wraps them with the questionnaire
 * UUID, install ID, app version, token and start time. The JSON of that record becomes a tag-248
 * TLV, followed by a tag-250 TLV that holds one zero byte.
 */
package com.lanvalio.bic.lighter.cloud;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.bluetooth.LighterDataSink;
import com.lanvalio.bic.lighter.data.SessionDescription;
import com.lanvalio.bic.lighter.data.SessionDescriptionSurvey;
import com.lanvalio.bic.lighter.data.SurveyAnswer;
import com.lanvalio.bic.lighter.data.Util;

import java.io.IOException;

import javax.annotation.Nonnull;

class CloudQuestionnaireSend {

	private static final String DTAG = "CloudQuestionnaireSend";

	private final CloudSettings mSettings;
	private final CloudEventDispatcher mDispatcher;
	private final CloudQuestionnaire mQuestionnaire;

	CloudQuestionnaireSend(@Nonnull CloudSettings settings,
	                       @Nonnull CloudEventDispatcher dispatcher,
	                       @Nonnull CloudQuestionnaire questionnaire) {
		mDispatcher = dispatcher;
		mSettings = settings;
		mQuestionnaire = questionnaire;
	}

	void send() {
		// Drops any request still queued under this tag before a new upload begins.
		mSettings.getRequestQueue().cancelAll(DTAG);
		mQuestionnaire.sending();
		final String installID = mSettings.getInstallID();
		// build file from TLVs
		final LighterDataSink sink = new LighterDataSink(installID, "ans");
		final ImmutableList.Builder<SurveyAnswer> answers = ImmutableList.builder();
		// Iterates a copy of the question list, so a concurrent update cannot disturb the loop.
		for (CloudQuestion question : mQuestionnaire) {
			answers.addAll(question.getResponses());
		}
		final ImmutableList<SurveyAnswer> answerList = answers.build();
		final SessionDescriptionSurvey survey = new SessionDescriptionSurvey(mQuestionnaire.getUuid(), installID, answerList);
		final String appVersion = mSettings.getAppVersion();
		final String appToken = mSettings.getAppToken();
		final long start = mQuestionnaire.getStartTime();
		final long stop = System.currentTimeMillis();
		// The description carries the questionnaire start time and 0; the current time goes to the
		// sink instead.
		final SessionDescription desc = new SessionDescription(null, appVersion, installID, appToken, start, 0, survey);
		final byte[] tlv = Util.buildTlv(248, GsonUtils.mGson.toJson(desc, SessionDescription.class).getBytes());
		sink.start(stop, 0, tlv.length + 1 + 4);
		try {
			// written here, not on the sink's thread, which the upload below would outrun
			Files.write(Bytes.concat(tlv, Util.buildTlv(250, new byte[] { 0 })), sink.getFile());
		} catch (IOException e) {
			Log.e(DTAG, "Unable to write " + sink.getFile(), e);
		}
		// send file to cloud
		new CloudAmazonS3UploadReq(mSettings, mDispatcher, sink.getFile()).send();
	}

}
