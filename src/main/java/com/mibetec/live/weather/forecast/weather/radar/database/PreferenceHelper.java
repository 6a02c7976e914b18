/*
 * Reads and writes the default shared preferences. The readers go through getAll and convert each
 * value by its text, while the writers use typed puts. Objects are stored as Gson JSON strings, so
 * getObjectSPR and saveObjectSPR work as a pair over the same key.
 */
package com.mibetec.live.weather.forecast.weather.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings. A value is read back converted when it was written with another type, e.g.
 * a boolean read as a string gives "true" or "false", and a string "true" read as a boolean gives
 * true.
 */
public class PreferenceHelper {

    public PreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static Object get(String key, Context context) {
        // Looking the key up in getAll avoids the ClassCastException that the typed getters throw
        // when a key holds another type.
        return prefs(context).getAll().get(key);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean def) {
        Object value = get(key, context);
        // parseBoolean is true only for "true" in any letter case, so a stored int 1 or a string
        // "yes" reads as false.
        return value == null ? def : Boolean.parseBoolean(String.valueOf(value));
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when nothing is stored under key.
     */
    public static String getStringKey(String key, Context context) {
        Object value = get(key, context);
        return value == null ? null : String.valueOf(value);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        try {
            // A missing key becomes the text "null"; that text, a stored boolean and a stored
            // "2.5" all fail to parse, so each gives 0.
            return Integer.parseInt(String.valueOf(get(key, context)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Null when nothing is stored under key or it does not parse as type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            // A missing key gives a null string, and Gson returns null for it.
            return new Gson().fromJson(getStringKey(key, context), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        // Gson writes a null value as the text "null", which reads back as null.
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    public static String getApiKeyFindLocation(Context context) {
        // Unlike the readers built on getAll, getString throws ClassCastException if the key holds
        // a non-string; an absent key gives the empty string.
        return prefs(context).getString("KEY_API_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_FIND_LOCATION", apiKey, context);
    }

    public static String getRadarType(Context context) {
        return prefs(context).getString("KEY_RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        saveBooleanSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", needUpdate, context);
    }
}
