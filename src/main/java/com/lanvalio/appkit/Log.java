package com.lanvalio.appkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanvalio.appkit.core.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once init has run with file logging switched on in the manifest, also to
 * a file under GenericSettingsManager.LOGDIR. Before init, logging goes to logcat only.
 * com.lanvalio.appkit.core.Log hands its calls on to this class.
 */
public final class Log {

    private final static String DTAG = "Log";

    private final static String LOG_FILE = "app.log";

    private final static SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Null while file logging is off.
     */
    private static PrintWriter mWriter = null;

    private static boolean mCrashLogging = false;

    private Log() {}

    /**
     * Reads the manifest meta-data named by MANIFEST_FLOGGING_KEY and MANIFEST_CLOGGING_KEY:
     * the first opens the log file, the second logs uncaught exceptions before the previous
     * handler gets them.
     */
    public static synchronized void init(Context context) {
        GenericSettingsManager.getInstance(context);
        final Bundle meta;
        try {
            final ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e(DTAG, "Unable to read manifest meta-data", e);
            return;
        }

        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
        if (meta.getBoolean(context.getString(R.string.MANIFEST_FLOGGING_KEY))) {
            final File dir = new File(GenericSettingsManager.LOGDIR);
            dir.mkdirs();
            try {
                mWriter = new PrintWriter(new FileWriter(new File(dir, LOG_FILE), true), true);
            } catch (IOException e) {
                android.util.Log.e(DTAG, "Unable to open log file in " + dir, e);
            }
        }

        if (!mCrashLogging && meta.getBoolean(context.getString(R.string.MANIFEST_CLOGGING_KEY))) {
            mCrashLogging = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, tr) -> {
                e(DTAG, "Uncaught exception in " + thread.getName(), tr);
                if (previous != null) {
                    previous.uncaughtException(thread, tr);
                }
            });
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    /**
     * @return "Class.method" of the code that called the method calling getCaller.
     */
    public static String getCaller() {
        // 0: getCaller, 1: its caller, 2: the caller wanted
        final StackTraceElement caller = new Throwable().getStackTrace()[2];
        return caller.getClassName() + "." + caller.getMethodName();
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        if (mWriter == null) {
            return;
        }
        mWriter.println(DATE_FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg);
        if (tr != null) {
            tr.printStackTrace(mWriter);
        }
    }
}
