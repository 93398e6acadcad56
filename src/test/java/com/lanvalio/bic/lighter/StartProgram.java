/*
 * Runs the app under Robolectric as a single JUnit test, rather than asserting anything. It starts
 * CloudBackend, turns on the Bluetooth adapter and powers on a LighterDevice. It then prints every
 * visible non-empty text on screen and saves a PNG of the window.
 */
package com.lanvalio.bic.lighter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.bic.lighter.stubs.LighterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (tools/start.sh), not a test: runs the program under Robolectric (the
 * manifest's Application and MainActivity) with the stand-ins started (the back end, and a lighter
 * that advertises with Bluetooth on), prints the texts on screen and writes a PNG screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    /**
     * Native graphics mode lets root.draw render real pixels into the bitmap.
     */
    @Test
    public void start() throws Exception {
        CloudBackend.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Powered on before the activity is built, so the device can already be found when the app
        // scans.
        new LighterDevice("C0:FF:EE:00:12:34", "CL_1234", -60).powerOn();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Runs work posted during startup so that the printed texts and the screenshot show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The system property start.screenshot picks the output path; it defaults to
        // target/screen.png.
        File png = new File(System.getProperty("start.screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order and skips any subtree that is INVISIBLE or GONE.
     * Buttons are TextViews, so their labels print as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
