package com.lanvalio.appkit.core;

/**
 * The name the BLE and alarm code logs through: every call is handed on to
 * com.lanvalio.appkit.Log.
 */
public final class Log {

    private Log() {}

    public static void i(String tag, String msg) {
        com.lanvalio.appkit.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        com.lanvalio.appkit.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.lanvalio.appkit.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        com.lanvalio.appkit.Log.e(tag, msg, tr);
    }
}
