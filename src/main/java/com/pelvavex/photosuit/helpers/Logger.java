package com.pelvavex.photosuit.helpers;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Logs the throwable with its stack trace at error level. A null throwable is ignored.
     */
    public static void logException(Throwable throwable) {
        if (throwable != null) {
            Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }
}
