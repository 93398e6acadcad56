/*
 * Drives MainActivity through Robolectric. start builds the activity to resumed and drains the
 * main looper, nav and screen reach the navigation controller and the fragment now shown, and
 * clickToolbarNavigation presses the toolbar's back or close icon. The tests check the first
 * destination and the startup line in app.log, and the welcome screen with privacy already
 * accepted and not yet accepted. They also check that ticking the checkbox enables the data button
 * and that clicking it stores acceptance and moves to pairing, and that the settings screen shows
 * version, build and install ID. Settings a test needs at launch are set before start.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.GenericSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The app through MainActivity: start, the welcome screen's privacy gate and menu, settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the navigation
        // host and its start destination exist before the looper is drained.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted to the main thread, such as fragment transactions, runs only when the looper
        // is idled, so views are looked up after this.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.main_activity_navigation_host_fragment);
    }

    /** The view of the screen that navigation shows now. */
    static View screen(MainActivity activity) {
        // The host's child fragment manager holds the screens; its primary navigation fragment is
        // the one at the current destination, and requireView throws if that fragment has no view
        // yet.
        return activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_navigation_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    /** Clicks the navigation (back / close) icon of the current screen's toolbar. */
    static void clickToolbarNavigation(MainActivity activity) {
        Toolbar toolbar = screen(activity).findViewById(R.id.toolbar);
        // The navigation icon is a toolbar child without its own id, so it is found by type, and
        // every ImageButton child gets clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Idled so that the navigation the click posts completes before the caller checks the
        // destination.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsWelcomeAndWritesTheLogFile() throws Exception {
        MainActivity activity = start();

        assertEquals(R.id.UIWelcome, nav(activity).getCurrentDestination().getId());
        File log = new File(GenericSettingsManager.LOGDIR, "app.log");
        // The startup line with the version must already be in app.log once start returns.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("MainApplication: APP       v2.1.7"));
    }

    @Test
    public void acceptedPrivacyEnablesBothButtonsAndShowsThePolicyLink() {
        // Set before start, so the welcome screen is created with the policy already accepted.
        APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings().setPrivacyAccepted();
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_message).getVisibility());
        assertTrue(activity.findViewById(R.id.btnDataCollect).isEnabled());
        assertTrue(activity.findViewById(R.id.btnQuestionnaire).isEnabled());
        Spanned link = (Spanned) ((TextView) activity.findViewById(R.id.welcome_message_privacy_text)).getText();
        URLSpan[] spans = link.getSpans(0, link.length(), URLSpan.class);
        // The privacy text must carry a URL span whose target is the policy URL string resource;
        // only the first span is checked.
        assertEquals(activity.getString(R.string.PRIVACY_POLICY_URL), spans[0].getURL());
    }

    @Test
    public void privacyGateEnablesDataButtonByCheckboxAndStoresAcceptance() throws Exception {
        APPSettings settings = APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        MainActivity activity = start();

        View data = activity.findViewById(R.id.btnDataCollect);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_message_privacy_container).getVisibility());
        assertFalse(data.isEnabled());
        assertFalse(activity.findViewById(R.id.btnQuestionnaire).isEnabled());

        ((CheckBox) activity.findViewById(R.id.welcome_message_privacy_switch)).setChecked(true);
        // Ticking the box enables the data button at once, but acceptance is not stored until the
        // button is clicked.
        assertTrue(data.isEnabled());
        assertFalse(settings.hasPrivacyAccepted());

        data.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click stores acceptance both in the settings object and in settings.json, then
        // navigates to pairing.
        assertTrue(settings.hasPrivacyAccepted());
        String saved = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "settings.json").toPath()));
        assertTrue(saved, saved.contains("\"hasPrivacyAccepted\":true"));
        assertEquals(R.id.UILighterPairing, nav(activity).getCurrentDestination().getId());
    }

    @Test
    public void settingsShowVersionBuildAndInstallIdAndCloseGoesBack() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the settings menu item as a tap would; the idle after it lets the navigation
        // finish.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.UISettings, nav(activity).getCurrentDestination().getId());

        View screen = screen(activity);
        String version = ((TextView) screen.findViewById(R.id.settings_main_app_version)).getText().toString();
        String id = ((TextView) screen.findViewById(R.id.settings_main_app_id)).getText().toString();
        // The version name and the numeric build code must both appear in the same text.
        assertTrue(version, version.contains("2.1.7") && version.contains("201070"));
        assertTrue(id, id.contains(APPSettingsManager.getInstance(activity).getSettings().installID()));

        clickToolbarNavigation(activity);
        // Closing settings must return to the welcome destination.
        assertEquals(R.id.UIWelcome, nav(activity).getCurrentDestination().getId());
    }
}
