/*
 * Zips the app's log files on a handler thread and uploads the archive to Firebase Storage under a
 * folder for the signed-in user, reporting progress and outcome through the dispatcher.
 * postUploadLogs queues work only when CloudSettings reports Firebase sign-in. The handler thread
 * then builds the zip in the files directory, deletes whatever the user's remote folder lists, and
 * starts the upload whether or not the listing succeeded. Each upload gets its own observer, which
 * forwards progress, success or failure and deletes the local zip in both final cases.
 */
package com.lanvalio.bic.lighter.cloud;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class FirebaseUploadHandler extends Handler {

	private static final int MSG_UPLOAD_LOGS = 0;

	private final StorageReference mFirebaseStorage;

	/**
	 * Built once at construction, including the root check, and attached to every upload.
	 */
	private final StorageMetadata mStorageMeta;
	@Nonnull
	private final CloudSettings mSettings;
	@Nonnull
	private final CloudEventDispatcher mDispatcher;
	 @Nonnull
	private final File mFilesDir;

	private static final String DTAG = "FirebaseUploadHandler";

	/**
	 * Formatted with the Firebase user id first, then the zip name; the user-folder format below
	 * matches its directory part.
	 */
	private static final String REMOTE_LOGS_PATH_FMT = "app/com.lanvalio.bic.lighter/logs/%s/%s";
	private static final String REMOTE_LOGS_PREFIX = "lighter";
	/**
	 * Names resolve only to the second, so two uploads within one second produce the same local
	 * name.
	 */
	private static final DateTimeFormatter REMOTE_LOGS_DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");
	private static final String REMOTE_USER_LOGS_PATH_FMT = "app/com.lanvalio.bic.lighter/logs/%s";  // + user id

	FirebaseUploadHandler(@Nonnull Looper looper,
	                      @Nonnull CloudEventDispatcher dispatcher,
	                      @Nonnull CloudSettings settings,
	                      @Nonnull File filesDir) {
		super(looper);
		mFilesDir = filesDir;
		mSettings = settings;
		mDispatcher = dispatcher;
		mFirebaseStorage = FirebaseStorage.getInstance()
		                                  .getReference();
		mStorageMeta = new StorageMetadata.Builder()
				.setCustomMetadata("Device", "Android")
				.setCustomMetadata("DeviceModel", Build.MODEL)
				.setCustomMetadata("DeviceRooted", String.valueOf(isRooted()))
				.setCustomMetadata("Country", Locale.getDefault()
				                                    .getCountry())
				.setCustomMetadata("Language", Locale.getDefault()
				                                     .getLanguage())
				.setCustomMetadata("OsApi", String.valueOf(Build.VERSION.SDK_INT))
				.setCustomMetadata("OsVersion", Build.VERSION.RELEASE)
				.build();
	}

	@Override
	public void handleMessage(@Nonnull Message msg) {
		if (msg.what == MSG_UPLOAD_LOGS) {
			onUploadLogs();
		}
	}

	/**
	 * Returns false and queues nothing when not signed in; the actual work runs later in
	 * handleMessage on this handler's looper.
	 */
	boolean postUploadLogs() {
		if (mSettings.isFirebaseAuthenticated()) {
			sendEmptyMessage(MSG_UPLOAD_LOGS);
			return true;
		}
		Log.e(DTAG, "Request to upload App log while not firebase authenticated...");
		return false;
	}

	private void onUploadLogs() {
		// Produces a name of the form lighter-<yyyyMMdd-HHmmss>-logs.zip, printed in the default
		// time zone.
		final String fileName = String.format("%s-%s-logs.zip", REMOTE_LOGS_PREFIX, REMOTE_LOGS_DATE_FORMAT.print(System.currentTimeMillis()));
		final File zip = new File(mFilesDir, fileName);
		if (zip.exists()) {  // created within the same second
			zip.delete();
		}
		final FileOutputStream fos;
		try {
			fos = new FileOutputStream(zip);
		} catch (FileNotFoundException e) {
			Log.e(DTAG, "Unable to create output stream log file", e);
			return;
		}
		final ZipOutputStream zos = new ZipOutputStream(fos);
		int entries = 0;
		// Each log file is read whole into memory, with its length cast to int for the buffer.
		for (File f : new File(GenericSettingsManager.LOGDIR).listFiles()) {
			final String name = f.getName();
			final ZipEntry zipEntry = new ZipEntry(name);
			final byte[] content = new byte[(int)f.length()];
			try (FileInputStream fis = new FileInputStream(f)) {
				fis.read(content);
				zos.putNextEntry(zipEntry);
				zos.write(content);
				zos.closeEntry();
				entries++;
			} catch (IOException e) {
				Log.e(DTAG, "Exception while collecting log files", e);
			}
		}
		try {
			zos.close();
		} catch (IOException e) {
			Log.e(DTAG, "Unable to close created zip log file", e);
			return;
		}
		// An archive with no entries is not uploaded.
		if (!zip.exists() || entries == 0) {
			Log.i(DTAG, "No log file to send");
			return;
		}
		final String remoteDir = String.format(REMOTE_USER_LOGS_PATH_FMT, mSettings.getFirebaseUserId());
		// The listing completes before the upload starts, so the new archive is never among the
		// deleted items. The deletes are not awaited.
		mFirebaseStorage.child(remoteDir).listAll()
		                .addOnSuccessListener(listResult -> {
			                for (StorageReference sr : listResult.getItems()) {
				                Log.i(DTAG, "Deleting -> " + sr);
				                sr.delete();
			                }
			                startUploadTask(zip);
		                })
		                .addOnFailureListener(e -> {
			                Log.e(DTAG, "Exception while deleting old files", e);
			                startUploadTask(zip);
		                });
	}

	private void startUploadTask(File localFile) {
		final String remoteFile = String.format(REMOTE_LOGS_PATH_FMT, mSettings.getFirebaseUserId(), localFile.getName());
		StorageReference storageRef = mFirebaseStorage.child(remoteFile);
		final UploadTask task = storageRef.putFile(Uri.fromFile(localFile), mStorageMeta);
		final UploadObserver observer = new UploadObserver(mDispatcher, localFile);
		task.addOnProgressListener(observer)
		    .addOnSuccessListener(observer)
		    .addOnFailureListener(observer);
	}

	/**
	 * Reports root when an "su" file exists in any of the listed directories.
	 */
	private boolean isRooted() {
		final String[] paths = { "/sbin/",
		                         "/system/bin/",
		                         "/system/xbin/",
		                         "/data/local/xbin/",
		                         "/data/local/bin/",
		                         "/system/sd/xbin/",
		                         "/system/bin/failsafe/",
		                         "/data/local/" };
		for (String p : paths) {
			if (new File(p + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	private static class UploadObserver implements OnFailureListener,
			OnSuccessListener<UploadTask.TaskSnapshot>,
			OnProgressListener<UploadTask.TaskSnapshot> {

		@Nonnull
		private final File mFile;
		@Nonnull
		private final CloudEventDispatcher mDispatcher;

		UploadObserver(@Nonnull CloudEventDispatcher dispatcher, @Nonnull File file) {
			mFile = file;
			mDispatcher = dispatcher;
		}

		@Override
		public void onProgress(@Nonnull UploadTask.TaskSnapshot taskSnapshot) {
			// Computed in float. For example, 512 of 2048 bytes gives 0.25. A non-positive total
			// is skipped to avoid dividing by zero.
			final float current = taskSnapshot.getBytesTransferred();
			final float total = taskSnapshot.getTotalByteCount();
			if (total <= 0) {
				Log.w(DTAG, "Invalid total bytes: " + total);
				return;
			}
			final float progress = current / total;
			Log.i(DTAG, "Upload progress: " + progress);
			mDispatcher.postAppLogUploadProgress(progress);
		}

		@Override
		public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
			Log.i(DTAG, "Successfully uploaded -> " + mFile);
			// The local zip is removed before the dispatcher hears about success or failure.
			cleanup();
			mDispatcher.postAppLogUploadSuccess();
		}

		@Override
		public void onFailure(@Nonnull Exception e) {
			Log.e(DTAG, "Upload failed", e);
			cleanup();
			mDispatcher.postAppLogUploadFailed();
		}

		private void cleanup() {
			Log.i(DTAG, "Cleanup -> " + mFile);
			try {
				// delete returns false rather than throwing on an ordinary failure, and that
				// result is ignored.
				mFile.delete();
			} catch (Throwable ignored) {}
		}
	}
}
