/*
 * Sends error-level messages to Android's log, under the caller's tag or the fixed library tag.
 */
package com.solnevik.core.utils;

import android.util.Log;

/**
 * Error logs of the library.
 */
public class LogUtils {
    private static final String TAG = "Solnevik";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
