/*
 * Runs CloudManager against the back-end that CloudBackend starts once per class, with a listener
 * registered for each test that records event texts and upload progress. One test goes Welcome,
 * Settings, send log, then checks the screens shown and the zip stored in the install ID's log
 * folder. Others upload a raw data file, read back the data-collect timestamp, and fetch a
 * questionnaire, answer it, send it and parse the uploaded answers file. Failures are provoked by
 * blocking a target path with a file or folder, by passing an invalid address, or by stopping the
 * back-end.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.navigation.Navigation;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvalio.bic.lighter.cloud.CloudEventListener;
import com.lanvalio.bic.lighter.cloud.CloudManager;
import com.lanvalio.bic.lighter.cloud.CloudQuestion;
import com.lanvalio.bic.lighter.cloud.CloudQuestionScreen;
import com.lanvalio.bic.lighter.cloud.CloudQuestionnaire;
import com.lanvalio.bic.lighter.data.Util;
import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.cache.CacheDataStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

/**
 * The cloud features against the back-end and Firebase stand-ins: send app log from Settings, and the
 * CloudManager calls the other screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private final Context mContext = ApplicationProvider.getApplicationContext();
    private final List<String> mEvents = new ArrayList<>();
    private final List<Float> mProgress = new ArrayList<>();
    private CloudManager mCloud;

    /**
     * Each callback appends a fixed text plus the file name or address, so tests wait on plain
     * strings. onServerError casts its tag to File, so only file uploads are expected to fail this
     * way.
     */
    private final CloudEventListener mListener = new CloudEventListener() {
        @Override
        public void onAppLogUploadProgress(float progress) {
            mProgress.add(progress);
        }

        @Override
        public void onAppLogUploadSuccess() {
            mEvents.add("log uploaded");
        }

        @Override
        public void onAppLogUploadFailed() {
            mEvents.add("log failed");
        }

        @Override
        public void onDataCollectTimestampSuccess(String macAddress) {
            mEvents.add("timestamp " + macAddress);
        }

        @Override
        public void onDataCollectTimestampError(String macAddress) {
            mEvents.add("timestamp error " + macAddress);
        }

        @Override
        public void onAwsUploadSuccess(File file) {
            mEvents.add("uploaded " + file.getName());
        }

        @Override
        public void onServerError(Object tag) {
            mEvents.add("server error " + ((File) tag).getName());
        }
    };

    /**
     * Started once for the class; fetchQuestionnaireFailure stops it and restarts it in finally,
     * so later tests can still reach it.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        CloudBackend.start();
    }

    @Before
    public void setUp() {
        mCloud = CloudManager.getInstance(mContext);
        // Registered per test and removed in tearDown, so CloudManager does not keep listeners
        // that write into an earlier test instance's lists.
        CloudManager.register(mListener);
    }

    @After
    public void tearDown() {
        CloudManager.unregister(mListener);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times at 10 ms, about 15 s, idling the main looper each time so
        // callbacks posted to it run.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers callbacks that arrived after the final check; on timeout, the
        // assertion message lists the events seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out, events: " + mEvents, done.getAsBoolean());
    }

    private APPSettings settings() {
        return APPSettingsManager.getInstance(mContext).getSettings();
    }

    private File userLogs() {
        // The back-end keeps uploaded logs under the stub.dir property, by default target/stub, in
        // a folder named after the install ID.
        return new File(System.getProperty("stub.dir", "target/stub"),
                        "storage/app/com.lanvalio.bic.lighter/logs/" + settings().installID());
    }

    /** Welcome -> Settings -> "send log"; returns the screens shown. */
    private List<Integer> sendLogFromSettings() {
        final List<Integer> screens = new ArrayList<>();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigation.findNavController(activity, R.id.main_activity_navigation_host_fragment)
                  .addOnDestinationChangedListener((controller, destination, arguments) -> screens.add(destination.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The click starts the upload and returns at once; callers wait for the result.
        activity.findViewById(R.id.settings_main_send_log).performClick();
        return screens;
    }

    @Test
    public void sendAppLog() throws Exception {
        final List<Integer> screens = sendLogFromSettings();
        await(() -> mEvents.contains("log uploaded"));
        // Loading is shown during the upload, and Settings is shown again after success.
        assertEquals(Arrays.asList(R.id.UIWelcome, R.id.UISettings, R.id.UILoading, R.id.UISettings), screens);
        // The last progress value must be exactly 1.
        assertEquals(1f, mProgress.get(mProgress.size() - 1), 0f);
        final File[] zips = userLogs().listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.getEntry("app.log").getSize() > 0);
        }
    }

    @Test
    public void sendAppLogFailure() throws Exception {
        // a file where the user's folder goes: the upload cannot store the zip
        userLogs().getParentFile().mkdirs();
        // A one-byte file sits at the folder's path.
        Files.write(userLogs().toPath(), new byte[] {1});
        final List<Integer> screens = sendLogFromSettings();
        await(() -> mEvents.contains("log failed"));
        // On failure the list ends at Loading, with no return to Settings.
        assertEquals(Arrays.asList(R.id.UIWelcome, R.id.UISettings, R.id.UILoading), screens);
    }

    /** An upload for an address sets its last timestamp: seconds from the server, ms in settings. */
    @Test
    public void uploadThenDataCollectTimestamp() throws Exception {
        final File file = new File(mContext.getFilesDir(), "20240102_030405_lighterapp_a1b2c3d4e5f6_unknown_sen.raw");
        // One record built with buildTlv and tag 248, the same tag the survey check at the end
        // expects first.
        final byte[] content = Util.buildTlv(248, "{\"Timestamp\":1700000000999}".getBytes(StandardCharsets.UTF_8));
        Files.write(file.toPath(), content);

        mCloud.uploadAwsFile(file);
        await(() -> mEvents.contains("uploaded " + file.getName()));
        // The stored object must match the local file byte for byte, under data/ with the same
        // name.
        assertArrayEquals(content, Files.readAllBytes(new File(CloudBackend.bucket(), "data/" + file.getName()).toPath()));

        mCloud.fetchDataCollectTimestamp("A1:B2:C3:D4:E5:F6");
        await(() -> mEvents.contains("timestamp A1:B2:C3:D4:E5:F6"));
        // The 1700000000999 ms in the file comes back as seconds, and settings store 1700000000000
        // ms, so the 999 ms below the second are lost.
        assertEquals(1700000000000L, settings().getLastDataCollectedTime());
    }

    @Test
    public void dataCollectTimestampError() throws Exception {
        settings().setLastDataCollectedTime(1234L);
        mCloud.fetchDataCollectTimestamp("not-an-address");
        await(() -> mEvents.contains("timestamp error not-an-address"));
        // A failed fetch leaves the earlier 1234 untouched.
        assertEquals(1234L, settings().getLastDataCollectedTime());
    }

    @Test
    public void uploadError() throws Exception {
        final File file = new File(mContext.getFilesDir(), "20240102_030405_lighterapp_0a0b0c0d0e0f_unknown_sen.raw");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // the bucket cannot store an object where a folder stands
        new File(CloudBackend.bucket(), "data/" + file.getName()).mkdirs();

        mCloud.uploadAwsFile(file);
        await(() -> mEvents.contains("server error " + file.getName()));
    }

    /** A failed fetch ends in an error, not in fetching. */
    @Test
    public void fetchQuestionnaireFailure() throws Exception {
        final List<CacheDataStatus<CloudQuestionnaire>> statuses = new ArrayList<>();
        final Observer<CacheDataStatus<CloudQuestionnaire>> observer = statuses::add;
        mCloud.getQuestionnaireLiveData().observeForever(observer);
        CloudBackend.stop();
        try {
            mCloud.fetchQuestionnaire();
            // Waits for the last status to be an error; if it stayed at FETCHING, the wait would
            // time out.
            await(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1).isError());
        } finally {
            mCloud.getQuestionnaireLiveData().removeObserver(observer);
            CloudBackend.start();
        }
    }

    /** Fetched survey -> screens; the sent file holds the description TLV with the given answers, then the count TLV. */
    @Test
    public void fetchAndSendQuestionnaire() throws Exception {
        final List<CacheDataStatus<CloudQuestionnaire>> statuses = new ArrayList<>();
        final Observer<CacheDataStatus<CloudQuestionnaire>> observer = statuses::add;
        // Cleared first, so the statuses seen start from an unloaded survey.
        mCloud.unloadQuestionnaire();
        mCloud.getQuestionnaireLiveData().observeForever(observer);
        mCloud.fetchQuestionnaire();
        // isFetchSuccess needs SUCCESS with the message "fetched", so a success of another kind
        // does not end the wait.
        await(() -> statuses.get(statuses.size() - 1).isFetchSuccess());
        mCloud.getQuestionnaireLiveData().removeObserver(observer);

        final CloudQuestionnaire questionnaire = statuses.get(statuses.size() - 1).getData();
        final CloudQuestionScreen first = questionnaire.getFirstScreen().get();
        assertEquals("Your lighter", first.getTitle());
        assertEquals("Tell us more", questionnaire.getScreenAfter(first).get().getTitle());

        // Answers are set by question UUID. q-why-not also gets one, but the expected Answers
        // below leave it out.
        for (CloudQuestion q : questionnaire) {
            if (q.getUuid().equals("q-frequency")) q.addResponse("c-daily");
            if (q.getUuid().equals("q-like")) q.addResponse("Its flame");
            if (q.getUuid().equals("q-why-not")) q.addResponse("hidden, not sent");
        }
        mCloud.sendQuestionnaire();
        await(() -> mEvents.stream().anyMatch(e -> e.endsWith("_ans.raw")));

        // The last event is the upload of the answers file; its name follows the "uploaded "
        // prefix.
        final String name = mEvents.get(mEvents.size() - 1).substring("uploaded ".length());
        final byte[] bytes = Files.readAllBytes(new File(CloudBackend.bucket(), "data/" + name).toPath());
        assertEquals(248, bytes[0] & 0xff);
        // Bytes 1 to 3 hold the record length, least significant byte first.
        final int length = (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff) << 16;
        // The JSON runs from offset 5 up to length, so length counts the five header bytes as
        // well.
        final JsonObject survey = JsonParser.parseString(new String(bytes, 5, length - 5, StandardCharsets.UTF_8))
                                            .getAsJsonObject().getAsJsonObject("Lighter").getAsJsonObject("Survey");
        assertEquals(questionnaire.getUuid(), survey.get("Id").getAsString());
        assertEquals(settings().installID(), survey.get("AppId").getAsString());
        // Only the frequency and like answers are sent, in that order, each as uuid and value.
        assertEquals("[{\"uuid\":\"q-frequency\",\"value\":\"c-daily\"},{\"uuid\":\"q-like\",\"value\":\"Its flame\"}]",
                     survey.get("Answers").toString());
        // After the first record comes a six-byte record with tag 250 whose length field is 6, its
        // own full size.
        assertArrayEquals(new byte[] {(byte) 250, 6, 0, 0, 0, 0}, Arrays.copyOfRange(bytes, length, bytes.length));
    }
}
