/*
 * Holds widget state shared across the app: static maps and lists that last as long as the
 * process, plus SharedPreferences entries that persist. Each widget's location choice is one entry
 * in a single JSON string. That string is read, changed and rewritten whole on each save and
 * parsed again on each read. The getters return -1 or "" until saveWidgetAddress has stored an
 * entry for that widget. The refreshing map ties a widget id to a string id, set by widget and
 * cleared by string id. It also registers and unregisters a ClockReceiver for time ticks and
 * locale changes.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.mibetec.live.weather.forecast.weather.radar.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPreferences {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    private static Map<Integer, String> refreshingWidgets = new HashMap<>();
    /**
     * WidgetProvider_5x3 checks this list before asking for data for a location that has none. A
     * key listed here stops that request.
     */
    public static List<String> widgetAddressKeys = new ArrayList<>();
    public static List<String> hourlyNextWidgetIds = new ArrayList<>();
    public static List<String> dailyNextWidgetIds = new ArrayList<>();

    /**
     * The receiver is kept so unregisterClockReceiver can pass the same instance it registered.
     * Null means none is registered.
     */
    private static ClockReceiver clockReceiver;

    /**
     * True only for a recorded, non-empty id. clearRefreshing blanks entries instead of removing
     * them.
     */
    public static boolean isRefreshing(int appWidgetId) {
        return refreshingWidgets.containsKey(appWidgetId) && !refreshingWidgets.get(appWidgetId).isEmpty();
    }

    public static void clearRefreshing(String id) {
        // Only the first widget whose value equals id is blanked, and other widgets mapped to the
        // same id keep reporting as refreshing. Values must be non-null, since equals is called on
        // them.
        for (Integer k : refreshingWidgets.keySet()) {
            if (refreshingWidgets.get(k).equals(id)) {
                refreshingWidgets.put(k, "");
                break;
            }
        }
    }

    public static void setRefreshing(int appWidgetId, String id) {
        // Any earlier id for this widget is overwritten.
        refreshingWidgets.put(appWidgetId, id);
    }

    // Stored as a JSON object keyed by widget id: {"<id>": {"address_id": ..., "address_position": ...}}
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        // Entries of other widgets are kept and only this widget's entry is replaced. Any
        // exception, including malformed stored JSON, is swallowed and the stored string stays as
        // it was.
        try {
            String json = SharedPreference.getString(context, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_APP_IDS", "");
            // A missing preference reads as an empty string, which JSONObject rejects, so parsing
            // starts from an empty object instead.
            if (json.isEmpty()) {
                json = "{}";
            }

            JSONObject jObj = new JSONObject(json);
            JSONObject objAddress = new JSONObject();
            objAddress.put("address_id", addressId);
            objAddress.put("address_position", addressPosition);

            jObj.put(String.valueOf(appWidgetId), objAddress);
            SharedPreference.setString(context, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_APP_IDS", jObj.toString());
        } catch (Exception ex) {
        }
    }

    public static String getAddressId(Context context, int appWidgetId) {
        String addressId = "";
        try {
            String json = SharedPreference.getString(context, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_APP_IDS", "");
            if (json.isEmpty()) {
                json = "{}";
            }

            JSONObject jObj = new JSONObject(json);
            // getJSONObject throws when the widget has no entry; the exception is logged and "" is
            // returned.
            addressId = jObj.getJSONObject(String.valueOf(appWidgetId)).getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return addressId;
    }

    public static int getAddressPosition(Context context, int appWidgetId) {
        // -1 signals no entry or unreadable JSON, and WidgetController turns it into a valid
        // index.
        int position = -1;
        try {
            String json = SharedPreference.getString(context, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_APP_IDS", "");
            if (json.isEmpty()) {
                json = "{}";
            }

            JSONObject jObj = new JSONObject(json);
            position = jObj.getJSONObject(String.valueOf(appWidgetId)).getInt("address_position");
        } catch (Exception ex) {
        }
        return position;
    }

    public static void setLargeResolution(Context context, boolean large) {
        SharedPreference.setBoolean(context, "com.mibetec.live.weather.forecast.weather.radarLARGE_RESOLUTION", large);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.mibetec.live.weather.forecast.weather.radarLARGE_RESOLUTION", false);
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            mIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            ClockReceiver mClockReceiver = new ClockReceiver();
            // Registering in code is needed here: ACTION_TIME_TICK, sent each minute, reaches only
            // receivers registered at runtime, and only while the registering context is alive.
            context.registerReceiver(mClockReceiver, mIntentFilter);
            clockReceiver = mClockReceiver;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // The field is cleared after unregistering so a second call does not unregister
                // the same instance again, which would throw IllegalArgumentException.
                clockReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
