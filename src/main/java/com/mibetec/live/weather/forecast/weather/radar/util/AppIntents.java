package com.mibetec.live.weather.forecast.weather.radar.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;

/**
 * Sharing the app and opening the store.
 */
public final class AppIntents {

    private static boolean open(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
            return false;
        }
    }

    /**
     * The store app's page of a package, or the store's web page when no store app is there.
     */
    static void openStore(Context context, String packageName) {
        if (!open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void shareApp(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName)
                .putExtra(Intent.EXTRA_TEXT, appName + ": https://play.google.com/store/apps/details?id=" + context.getPackageName());
        open(context, Intent.createChooser(send, appName));
    }

    /**
     * The more-apps answer lists package names, comma-separated: opens the store page of the first,
     * or the app's own page before an answer came.
     */
    public static void openMoreApps(Context context) {
        String apps = SharedPreference.getString(context, "MORE_APPS_INFO", "");
        openStore(context, apps.isEmpty() ? context.getPackageName() : apps.split(",")[0]);
    }

    /**
     * The paid edition is the same package name with ".pro" added.
     */
    public static void openProApp(Context context) {
        openStore(context, context.getPackageName() + ".pro");
    }

    public static void saveMoreAppsInfo(Context context, String moreApps) {
        SharedPreference.setString(context, "MORE_APPS_INFO", moreApps);
    }
}
