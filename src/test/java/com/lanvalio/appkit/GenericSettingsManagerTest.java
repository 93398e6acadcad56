/*
 * Checks that settings changed through GenericSettingsManager reach settings.json and are read
 * back by a fresh manager, as on the next start. The static singleton field is cleared by
 * reflection before the test and again in the middle of it. That makes getInstance build a new
 * manager, which must load from the file instead of reusing memory.
 */
package com.lanvalio.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvalio.bic.lighter.APPSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings live in a Gson file: what one start writes, the next start reads; transient fields
 * stay out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericSettingsManagerTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Without this reset, a manager kept from an earlier test in the same JVM would be reused
        // together with its in-memory settings.
        ReflectionHelpers.setStaticField(GenericSettingsManager.class, "instance", null);
    }

    @Test
    public void settingsAndInstallIdSurviveReloadWithoutTransientFields() throws Exception {
        final APPSettings first = (APPSettings) GenericSettingsManager.getInstance(mApp).getSettings();
        final String installId = first.installID();
        first.setCloudUrl("https://transient.example");
        first.setFcmToken("token-1");
        first.setLastDataCollectedTime(42L);

        // The file is read right after the setters, with no explicit save, so each setter must
        // write the file itself. The token must appear in it, and the transient cloud URL must
        // not.
        final String json = new String(Files.readAllBytes(new File(mApp.getFilesDir(), "settings.json").toPath()));
        assertTrue(json, json.contains("token-1"));
        assertFalse(json, json.contains("transient.example"));

        // next start: a new manager reads the file
        ReflectionHelpers.setStaticField(GenericSettingsManager.class, "instance", null);
        final APPSettings next = (APPSettings) GenericSettingsManager.getInstance(mApp).getSettings();
        assertEquals("token-1", next.getFcmToken());
        // installID must come from the file; a mismatch would mean a new ID was generated on
        // reload.
        assertEquals(installId, next.installID());
    }
}
