/*
 * Drives the questionnaire through the running app and checks what each screen shows, what gets
 * uploaded and where navigation leads. Each test calls open() or begin() to start MainActivity
 * with privacy accepted and follow the questionnaire button until Loading is gone. The helpers
 * then act on the current screen's views and idle the main looper after each action so that the UI
 * settles. mScreens records every destination the navigation controller reaches, so a test can
 * assert the route taken. Uploaded answers are read back from the "data" folder of
 * CloudBackend.bucket() and matched to the app's install ID.
 */
package com.lanvalio.bic.lighter;

import static com.lanvalio.bic.lighter.AppStartTest.nav;
import static com.lanvalio.bic.lighter.AppStartTest.screen;
import static com.lanvalio.bic.lighter.AppStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lanvalio.bic.lighter.stubs.CloudBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The questionnaire through the app: Welcome's questionnaire button, the survey of the back-end stand-in,
 * its screens, the answers sent to the S3 stand-in, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    /**
     * Destination ids in the order they were reached; open() clears it and its listener appends to
     * it, so it covers only the latest open().
     */
    private final List<Integer> mScreens = new ArrayList<>();
    private MainActivity mActivity;

    @BeforeClass
    public static void startBackend() throws Exception {
        CloudBackend.start();
    }

    /** Welcome -> questionnaire button -> Loading -> the screen the survey leads to. */
    private void open() throws Exception {
        mScreens.clear();
        // Privacy is marked accepted in the settings before start(), so the Welcome screen's
        // questionnaire button is tried with that setting already in place.
        APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings().setPrivacyAccepted();
        mActivity = start();
        nav(mActivity).addOnDestinationChangedListener((c, d, a) -> mScreens.add(d.getId()));
        mActivity.findViewById(R.id.btnQuestionnaire).performClick();
        // Loading is left once the survey request has been answered, whether for a survey screen
        // or another outcome.
        await(() -> at() != R.id.UILoading);
    }

    /**
     * After open(), the Start screen's button leads to the first survey screen.
     */
    private void begin() throws Exception {
        open();
        click(R.id.btnStart);
    }

    /**
     * Polls up to 300 times, each time advancing the main looper by 100 ms and sleeping 10 ms of
     * real time so other threads can progress, which bounds the wait at 30 s of looper time. On
     * failure the message lists the screens visited.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("screens " + mScreens, done.getAsBoolean());
    }

    private int at() {
        return nav(mActivity).getCurrentDestination().getId();
    }

    private View find(int id) {
        return screen(mActivity).findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** The view of the question with this text on the current screen. */
    private View question(String text) {
        final ViewGroup questions = (ViewGroup) find(R.id.questions);
        for (int i = 0; i < questions.getChildCount(); i++) {
            final View q = questions.getChildAt(i);
            if (((TextView) q.findViewById(R.id.title)).getText().toString().equals(text)) {
                return q;
            }
        }
        throw new AssertionError("no question " + text);
    }

    /**
     * Every choice whose text equals the label gets clicked, not just the first. The looper is
     * idled once after the loop.
     */
    private void choose(String question, String label) {
        final ViewGroup choices = question(question).findViewById(R.id.choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((TextView) choices.getChildAt(i)).getText().toString().equals(label)) {
                choices.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly instead of typing keys; the idle lets any text listener react before
     * the next assertion.
     */
    private void type(String question, String value) {
        ((TextView) question(question).findViewById(R.id.questionnaire_input_text)).setText(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void star(int star) {
        question("How satisfied are you with your lighter?").findViewById(star).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The level of the progress layer, on the drawable scale of 0 to 10000. For example, 1
     * answered of 6 visible gives 1667.
     */
    private int progress() {
        return ((LayerDrawable) ((ImageView) find(R.id.progress)).getDrawable())
                .findDrawableByLayerId(R.id.progress_custom_horizontal_level).getLevel();
    }

    /** Answers every screen (lighting "something else") up to the last, whose Next reads "Send". */
    private void answerAll() {
        choose("How often do you use your lighter?", "Every day");
        choose("What do you light with it?", "Something else");
        click(R.id.btnNext);
        type("What do you like most about it?", "Its flame");
        type("How many lighters do you own?", "3");
        click(R.id.btnNext);
        assertEquals("Other uses", text(R.id.title));
        type("What else do you light?", "Incense");
        click(R.id.btnNext);
        star(R.id.star4);
        choose("Would you recommend it to a friend?", "Yes");
        assertEquals(mActivity.getString(R.string.SEND), text(R.id.btnNext));
        assertTrue(find(R.id.btnNext).isEnabled());
    }

    /**
     * The uploaded object is found by a name ending in installID + "_unknown_ans.raw". Returns
     * null when the folder is absent or holds no match, and the first match when there are
     * several.
     */
    private File sent() {
        final String id = APPSettingsManager.getInstance(mActivity).getSettings().installID();
        final File[] files = new File(CloudBackend.bucket(), "data").listFiles((d, n) -> n.endsWith(id + "_unknown_ans.raw"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Start -> screens -> send -> Done, the file holds the answers; the survey answered, the Empty screen follows. */
    @Test
    public void answerAndSendThenEmpty() throws Exception {
        open();
        // Confirms the route Welcome, Loading, then Start, with nothing in between.
        assertEquals(Arrays.asList(R.id.UIWelcome, R.id.UILoading, R.id.UIQuestionnaireStart), mScreens);
        click(R.id.btnStart);
        assertEquals("Your lighter", text(R.id.title));
        answerAll();
        // On the last screen Next reads "Send", so this click uploads the answers.
        click(R.id.btnNext);
        await(() -> at() == R.id.UILighterDataCollectionDone);

        final byte[] bytes = Files.readAllBytes(sent().toPath());
        // Little-endian 16-bit length from bytes 1 and 2, counting the 5-byte header. For example,
        // 0x10 and 0x01 give 0x0110 = 272, so the JSON is the 267 bytes starting at offset 5.
        final int length = (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8;
        // Answers appear in screen order; choices are sent by their uuids, and typed text and the
        // star count are sent as strings.
        assertEquals("[{\"uuid\":\"q-frequency\",\"value\":\"c-daily\"},{\"uuid\":\"q-uses\",\"value\":\"c-other\"},"
                        + "{\"uuid\":\"q-like\",\"value\":\"Its flame\"},{\"uuid\":\"q-count\",\"value\":\"3\"},"
                        + "{\"uuid\":\"q-other\",\"value\":\"Incense\"},{\"uuid\":\"q-satisfaction\",\"value\":\"4\"},"
                        + "{\"uuid\":\"q-recommend\",\"value\":\"c-yes\"}]",
                JsonParser.parseString(new String(bytes, 5, length - 5, StandardCharsets.UTF_8)).getAsJsonObject()
                        .getAsJsonObject("Lighter").getAsJsonObject("Survey").get("Answers").toString());

        // answered: the server has no survey left for this app
        open();
        // A second open() lands on Empty directly, because no survey is left for this install.
        assertEquals(R.id.UIQuestionnaireEmpty, at());
        // The Empty screen's button returns to Welcome.
        click(R.id.btnStart);
        assertEquals(R.id.UIWelcome, at());
        click(R.id.btnQuestionnaire);
        await(() -> at() == R.id.UIQuestionnaireEmpty);
        // The system Back from Empty also returns to Welcome.
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.UIWelcome, at());
        // Removes the upload so that later calls to sent() in this class do not find this test's
        // file.
        sent().delete();
    }

    /**
     * Next waits for every visible question; a dependent question shows with its answer and
     * counts in the progress; the walk skips the screen whose only question is hidden, both ways;
     * Back from the first screen leads to Welcome.
     */
    @Test
    public void dependenciesProgressAndScreenWalk() throws Exception {
        begin();
        // No answers yet, so the level is 0.
        assertEquals(0, progress());
        choose("How often do you use your lighter?", "Every week");
        // Next stays disabled while any visible question on the screen is unanswered.
        assertFalse(find(R.id.btnNext).isEnabled());
        assertEquals(1667, progress());  // 1 of 6 visible
        choose("What do you light with it?", "Something else");
        assertTrue(find(R.id.btnNext).isEnabled());
        assertEquals(2857, progress());  // 2 of 7: "What else do you light?" shows
        // Clicking "Something else" again and then "Candles" hides the dependent question, leaving
        // 2 answered of 6.
        choose("What do you light with it?", "Something else");
        choose("What do you light with it?", "Candles");
        assertEquals(3333, progress());  // 2 of 6
        click(R.id.btnNext);

        // The next screen is "Tell us more": its two text questions must be filled before Next
        // enables.
        assertEquals("Tell us more", text(R.id.title));
        assertFalse(find(R.id.btnNext).isEnabled());
        type("What do you like most about it?", "Its flame");
        type("How many lighters do you own?", "2");
        click(R.id.btnNext);

        // "Other uses" is skipped here, because its only question depends on "Something else",
        // which is no longer chosen.
        assertEquals("Your opinion", text(R.id.title));
        star(R.id.star5);
        // The view is looked up while it is GONE, so the same instance is checked as it appears
        // and disappears.
        final View whyNot = question("Why not?");
        assertEquals(View.GONE, whyNot.getVisibility());
        choose("Would you recommend it to a friend?", "No");
        assertEquals(View.VISIBLE, whyNot.getVisibility());
        assertFalse(find(R.id.btnNext).isEnabled());
        type("Why not?", "Too small");
        assertTrue(find(R.id.btnNext).isEnabled());
        // With "Why not?" visible and answered, all 7 visible questions are answered, giving
        // 10000.
        assertEquals(10000, progress());
        choose("Would you recommend it to a friend?", "Yes");
        assertEquals(View.GONE, whyNot.getVisibility());

        // Back also skips the hidden "Other uses" screen, going straight from "Your opinion" to
        // "Tell us more".
        click(R.id.btnBack);
        assertEquals("Tell us more", text(R.id.title));
        click(R.id.btnBack);
        assertEquals("Your lighter", text(R.id.title));
        // Back from the first survey screen leaves the questionnaire for Welcome.
        click(R.id.btnBack);
        assertEquals(R.id.UIWelcome, at());
    }

    /** A failed send shows the Error screen; its retry sends again and reaches Done. */
    @Test
    public void failedSendRetries() throws Exception {
        begin();
        answerAll();
        // a file where the bucket's folder stands: the server cannot store the object
        final File data = new File(CloudBackend.bucket(), "data");
        final File aside = new File(CloudBackend.bucket(), "data-aside");
        // mkdirs ensures there is a folder to rename even if no upload has created it yet.
        data.mkdirs();
        assertTrue(data.renameTo(aside) && data.createNewFile());
        try {
            click(R.id.btnNext);
            await(() -> at() == R.id.UIError);
        } finally {
            // Restores the folder even when the wait fails, so other tests still have a working
            // bucket.
            assertTrue(data.delete() && aside.renameTo(data));
        }

        // The retry button sends the stored answers again.
        click(R.id.error_retry_btn);
        await(() -> at() == R.id.UILighterDataCollectionDone);
        // The second-to-last destination is Loading: the retry passes through Loading before Done.
        assertEquals(R.id.UILoading, (int) mScreens.get(mScreens.size() - 2));
        sent().delete();
    }
}
