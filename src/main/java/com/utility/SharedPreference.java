/*
 * Every getter and setter opens the same private file on each call, so these values live apart
 * from the app's other preference files. Setters use apply, so the new value is visible to reads
 * at once while the disk write happens in the background.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values with a default, in the helper library's own preference file.
 */
public final class SharedPreference {

    private static SharedPreferences prefs(Context context) {
        // The platform caches the instance per file name, so opening it on every call costs
        // little.
        return context.getSharedPreferences("com.utility", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        // The default is returned only when the key is absent; a key stored with another type
        // makes the typed getter throw ClassCastException.
        return prefs(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        // apply gives no success result; a failed disk write is not reported here.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
