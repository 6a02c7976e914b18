/*
 * Keeps each widget's chosen saved location in step with the app's address list and asks the
 * widget provider to redraw. resolveAddress clamps a stored position into the current list and
 * writes that position and its location key back through WidgetPreferences. nextAddress and
 * previousAddress read the stored position, step it forward or back with wrap-around, save the
 * result and then broadcast an update through notifyWidgetUpdate. loadWeather fetches weather data
 * from ApplicationModules for one location key.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetController {
    /**
     * The id is a location key made by WeatherUtils.buildLocationKey from an address's latitude
     * and longitude, the same form the other methods here save.
     */
    public WeatherEntity loadWeather(Context context, String id) {
        return ApplicationModules.getInstants().getWeatherData(context, id);
    }

    public Address resolveAddress(Context context, int addressPosition, int appWidgetId) {
        Address address;
        // The position is clamped before it is used, so a stale position still picks an address
        // after the list shrinks. With 3 addresses, -1 becomes 0 and 5 becomes 2. The clamped
        // position and its key are written back on every call, so later reads get a valid pair.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (addressPosition < 0) {
                addressPosition = 0;
            }
            if (addressPosition >= addressList.size()) {
                addressPosition = addressList.size() - 1;
            }

            address = addressList.get(addressPosition);
            WidgetPreferences.saveWidgetAddress(context, appWidgetId,
                    WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                    addressPosition);
        } else {
            //if there is no address, save to default
            WidgetPreferences.saveWidgetAddress(context, appWidgetId, "", 0);
            // The widget provider treats null as "no location" and shows its empty layout.
            address = null;
        }
        return address;
    }

    public void nextAddress(Context context, int appWidgetId, Class widgetProvider){
        List<Address> addressList = ApplicationModules.getAddressList(context);
        // This is -1 when the widget has no saved entry; the else branch below then moves to index
        // 0.
        int addressPosition = WidgetPreferences.getAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        Address address;
        if (!addressList.isEmpty()) {
            // From the last index, or any index beyond it, the selection wraps back to the first
            // address. With 3 addresses, a position of 2 or 7 becomes 0.
            if (addressPosition >= addressList.size() - 1) {
                addressPosition = 0;
                address = addressList.get(0);
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            } else {
                // This is the normal step forward: with 3 addresses, position 1 becomes 2.
                address = addressList.get(addressPosition + 1);
                String id = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, id, addressPosition + 1);
            }
        }
        // The broadcast goes out even when the list is empty and nothing was saved.
        notifyWidgetUpdate(context, widgetProvider);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPreferences.getAddressPosition(context, appWidgetId));
    }

    public void previousAddress(Context context, int appWidgetId, Class widgetProvider){
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetPreferences.getAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        Address address;
        if (!addressList.isEmpty()) {
            // A position of 0, a missing entry (-1) or one past the end all wrap to the last
            // address. With 3 addresses, 0, -1 and 4 become 2, while 2 steps back to 1.
            if (addressPosition <= 0 || addressPosition > addressList.size() - 1) {
                address = addressList.get(addressList.size() - 1);
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressList.size() - 1);
            } else {
                address = addressList.get(addressPosition - 1);
                String id = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, id, addressPosition - 1);
            }
        }
        notifyWidgetUpdate(context, widgetProvider);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPreferences.getAddressPosition(context, appWidgetId));
    }

    public void notifyWidgetUpdate(Context context, Class widgetProvider) {
        Intent intent = new Intent(context, widgetProvider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Only instances of the given provider class are targeted, and nothing is sent when none
        // exist. The full id array goes in EXTRA_APPWIDGET_IDS so the receiver updates every
        // instance.
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, widgetProvider));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
