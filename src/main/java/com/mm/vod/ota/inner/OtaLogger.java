/*
 * Sends messages to android.util.Log under the fixed tag OTA, formatting them with String.format
 * first; e() also passes the throwable so that its stack trace is logged. A bad format specifier
 * throws from String.format.
 */
package com.mm.vod.ota.inner;

import android.util.Log;

/**
 * Log of the ota module.
 */
public final class OtaLogger {

    private static final String TAG = "OTA";

    private OtaLogger() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void e(Throwable throwable, String format, Object... args) {
        Log.e(TAG, String.format(format, args), throwable);
    }
}
