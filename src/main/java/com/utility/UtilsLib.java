/*
 * Unrelated static helpers: date formatting, a connectivity check, toasts, dp-to-pixel conversion,
 * a one-line device summary, and a logger placed once at the head of the default
 * uncaught-exception chain.
 */
package com.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UtilsLib {
    private static boolean crashLoggerSet = false;

    /**
     * Formats in the device's zone and language.
     */
    public static String getDateTime(long millis, String pattern) {
        // A new formatter per call keeps this usable from any thread; an invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int convertDPtoPixel(Context context, int dp) {
        // Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getInfoDevices(Context context) {
        String version = "";
        try {
            // If the lookup fails, version stays empty and the summary still ends with "app ".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", app " + version;
    }

    /**
     * Logs an uncaught exception before the handler that was in place handles it as before.
     */
    public static void preventCrashError(Activity activity) {
        // The flag keeps a second call from wrapping the wrapper, which would log each crash
        // twice.
        if (crashLoggerSet) {
            return;
        }
        crashLoggerSet = true;
        // Captured before replacing it, so after logging the crash still goes to the earlier
        // handler; with none, it is only logged.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            DebugLog.loge(e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
