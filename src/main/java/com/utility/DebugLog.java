package com.utility;

import android.util.Log;

/**
 * Logcat output of the helper library; DEBUG switches it off for a release build.
 */
public final class DebugLog {
    public static final boolean DEBUG = true;
    private static final String TAG = "DebugLog";

    public static void logd(Object message) {
        if (DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /**
     * A Throwable is logged with its stack trace, anything else as its text.
     */
    public static void loge(Object message) {
        if (!DEBUG) {
            return;
        }
        if (message instanceof Throwable) {
            Log.e(TAG, String.valueOf(message), (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
