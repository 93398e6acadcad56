/*
 * Checks that after Log.init both the appkit Log and the core Log write to a file in
 * GenericSettingsManager.LOGDIR, which must lie under the app's files directory. The lines must
 * include the level letter, the tag, the message, and for a throwable its class and message.
 */
package com.lanvalio.appkit;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manifest switches file logging on: after init, both Log names write to a file under LOGDIR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTest {

    @Test
    public void logLinesGoToFileUnderLogdir() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Cleared so that Log.init works with a new settings manager instead of one kept from
        // another test.
        ReflectionHelpers.setStaticField(GenericSettingsManager.class, "instance", null);
        Log.init(app);

        Log.i("LogTest", "hello file");
        com.lanvalio.appkit.core.Log.e("LogTest", "failed", new IllegalStateException("boom"));

        final File[] files = new File(GenericSettingsManager.LOGDIR).listFiles();
        assertTrue(GenericSettingsManager.LOGDIR.startsWith(app.getFilesDir().getPath()));
        // Only the first file in the directory is read, so both lines are expected in that one
        // file.
        final String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("I/LogTest: hello file"));
        assertTrue(text, text.contains("E/LogTest: failed") && text.contains("IllegalStateException: boom"));
    }
}
