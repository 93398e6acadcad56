package com.lanvalio.bic.lighter.cloud;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonObject;
import com.lanvalio.appkit.Log;
import com.lanvalio.cache.CacheDataStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.annotation.Nonnull;

/**
 * The app's cloud: log upload to Firebase Storage, last data-collect timestamp, S3 uploads and
 * the questionnaire. Results reach the registered CloudEventListeners on the main thread.
 */
public final class CloudManager {

	private static final String DTAG = "CloudManager";

	private static CloudManager instance = null;

	/**
	 * Static so that listeners can register before getInstance has ever been called.
	 */
	private static final CloudEventDispatcher mDispatcher = new CloudEventDispatcher(Looper.getMainLooper());

	private final CloudSettings mSettings;
	private final FirebaseUploadHandler mFirebaseUploadHandler;
	private final CloudQuestionnaire mQuestionnaire = new CloudQuestionnaire();

	private CloudManager(@Nonnull Context context, String invoker) {
		Log.i(DTAG, "Initializing from " + invoker + "...");
		mSettings = new CloudSettings(context);
		final HandlerThread thread = new HandlerThread(DTAG + "-Thread");
		thread.start();
		mFirebaseUploadHandler = new FirebaseUploadHandler(thread.getLooper(), mDispatcher, mSettings, context.getFilesDir());
	}

	/**
	 * The context is used only on the first call.
	 */
	public static synchronized CloudManager getInstance(@Nonnull Context context) {
		if (instance == null) {
			instance = new CloudManager(context.getApplicationContext(), Log.getCaller());
		}
		return instance;
	}

	public static void register(@Nonnull CloudEventListener listener) {
		mDispatcher.register(listener);
	}

	public static void unregister(@Nonnull CloudEventListener listener) {
		mDispatcher.unregister(listener);
	}

	/**
	 * Signs in to Firebase with the service account, then zips and uploads the log files. Any
	 * failure ends in onAppLogUploadFailed.
	 */
	public void uploadAppLog() {
		final String token;
		try {
			token = createCustomToken(mSettings.getFServiceAccount(), mSettings.getInstallID());
		} catch (Throwable e) {
			Log.e(DTAG, "Unable to create the Firebase custom token", e);
			mDispatcher.postAppLogUploadFailed();
			return;
		}
		FirebaseAuth.getInstance()
		            .signInWithCustomToken(token)
		            .addOnSuccessListener(result -> {
			            final FirebaseUser user = result.getUser();
			            user.getIdToken(false)
			                .addOnSuccessListener(idToken -> {
				                mSettings.setFirebaseAuthToken(user.getUid(), idToken.getToken());
				                if (!mFirebaseUploadHandler.postUploadLogs()) {
					                mDispatcher.postAppLogUploadFailed();
				                }
			                })
			                .addOnFailureListener(this::onSignInFailed);
		            })
		            .addOnFailureListener(this::onSignInFailed);
	}

	public void fetchDataCollectTimestamp(@Nonnull String mac) {
		new CloudDataCollectTimestampReq(mSettings, mDispatcher, mac).send();
	}

	public void uploadAwsFile(@Nonnull File file) {
		new CloudAmazonS3UploadReq(mSettings, mDispatcher, file).send();
	}

	@Nonnull
	public LiveData<CacheDataStatus<CloudQuestionnaire>> getQuestionnaireLiveData() {
		return mQuestionnaire.asLiveData();
	}

	public void fetchQuestionnaire() {
		new CloudQuestionnaireFetch(mSettings, mQuestionnaire).send();
	}

	/**
	 * Main thread only: the questionnaire is cleared and observers see "unloaded" at once, so a
	 * previous fetch's success is not seen again.
	 */
	public void unloadQuestionnaire() {
		mQuestionnaire.unloadImmediate();
	}

	/**
	 * Sends the answers as a TLV file to S3; the result comes as an AWS upload event.
	 */
	public void sendQuestionnaire() {
		new CloudQuestionnaireSend(mSettings, mDispatcher, mQuestionnaire).send();
	}

	private void onSignInFailed(@Nonnull Exception e) {
		Log.e(DTAG, "Firebase sign-in failed", e);
		mDispatcher.postAppLogUploadFailed();
	}

	/**
	 * A Firebase custom token: a JWT signed (RS256) with the service account's private key, for
	 * the identity toolkit audience, valid for an hour, naming the user by uid.
	 */
	private static String createCustomToken(@Nonnull FServiceAccount account, @Nonnull String uid)
			throws GeneralSecurityException {
		final long now = System.currentTimeMillis() / 1000;
		final JsonObject claims = new JsonObject();
		claims.addProperty("iss", account.getAccountEmail());
		claims.addProperty("sub", account.getAccountEmail());
		claims.addProperty("aud", account.getAudience());
		claims.addProperty("iat", now);
		claims.addProperty("exp", now + 3600);
		claims.addProperty("uid", uid);

		final BaseEncoding base64Url = BaseEncoding.base64Url().omitPadding();
		final String content = base64Url.encode("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
				+ "." + base64Url.encode(claims.toString().getBytes(StandardCharsets.UTF_8));

		final String pem = account.getPrivateKey().replaceAll("-----[A-Z ]+-----|\\s", "");
		final PrivateKey key = KeyFactory.getInstance("RSA")
		                                 .generatePrivate(new PKCS8EncodedKeySpec(BaseEncoding.base64().decode(pem)));
		final Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		return content + "." + base64Url.encode(signature.sign());
	}
}
