/*
 * Serves as the shared base for home-screen weather widget providers. It records the widget height
 * the host reports, sorts that height into compact, medium and large tiers, formats dates, wind
 * speeds and icons, and handles widget button broadcasts. onUpdate refreshes the address count and
 * unit fields, then hands each widget id to the subclass's updateAppWidget. onReceive decodes the
 * action extra that createActionIntent puts on each button's PendingIntent. Every height check
 * reads the key chosen by getRowCount, which onAppWidgetOptionsChanged writes, so a subclass's row
 * count decides which stored height all its tier checks use.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.service.WidgetService;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.mibetec.live.weather.forecast.weather.radar.widgets.hourly.WidgetDailyService;
import com.mibetec.live.weather.forecast.weather.radar.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

public abstract class BaseWeatherWidget extends AppWidgetProvider {

    /**
     * Created on first use in onReceive, then reused by later actions handled by the same provider
     * instance.
     */
    protected WidgetController widgetHandler;
    /**
     * Reset by updateUnits at the start of every onUpdate; this initial value is seen only if it
     * is read before that.
     */
    protected String tempUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Set from the size of the saved address list at the start of each onUpdate.
     */
    protected int addressCount = 0;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // The options bundle holds Integer values, and the cast unboxes them, so both size keys
        // must be present.
        int widthInDp = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int heightInDp = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count stores its max height under its own key and sets the large-resolution
        // flag from one threshold. For example, a two-row widget reported at 230 dp stores 230 and
        // sets the flag true because 230 >= 224, while 200 dp sets it false. Any row count outside
        // 1 to 4 stores nothing and leaves the flag as it was. setLargeResolution takes no widget
        // id, so the last resize decides the flag.
        if(getRowCount() == 1){
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", heightInDp);
            if(heightInDp >= 100){
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }

        } else if(getRowCount() == 2){
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", heightInDp);
            if(heightInDp >= 224){
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }

        } else if(getRowCount() == 3){
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", heightInDp);
            if(heightInDp >= 345){
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        } else if(getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", heightInDp);
            if (heightInDp >= 468) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        }

        // All widgets are redrawn after the new height is stored, so the tier checks below read
        // the updated value; the log lines only echo the reported sizes.
        WeatherUtils.updateWidgets(context);
        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + widthInDp);
        DebugLog.loge("maxHeight: " + heightInDp);
        DebugLog.loge("---------------");
    }


    /**
     * Reads the stored height for this row count, defaulting to 1 when none was saved, so the
     * result stays false until a resize is reported. The one- and two-row cases also return true
     * when Build.MODEL starts with the given prefix. These thresholds (89, 198, 308, 417) sit
     * below the medium ones, so every medium height is also compact. For example, a stored one-row
     * height of 95 is compact but not medium.
     */
    protected boolean isCompactHeight(Context context){
        boolean isCompact = false;
        String mModel = Build.MODEL;

        if(getRowCount() == 1){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || mModel.startsWith("SM-G950F")){
                isCompact = true;
            }
        } else if(getRowCount() == 2){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || mModel.startsWith("SM-G950F")){
                isCompact = true;
            }
        } else if(getRowCount() == 3){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308){
                isCompact = true;
            }
        } else if(getRowCount() == 4){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417){
                isCompact = true;
            }
        }
        return isCompact;
    }

    /**
     * Uses the same thresholds that onAppWidgetOptionsChanged applies to the large-resolution
     * flag, but reads the stored height for this provider's own row count. With no stored height
     * the default 1 makes it false.
     */
    protected boolean isMediumHeight(Context context){
        boolean isMedium = false;

        if(getRowCount() == 1){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100){
                isMedium = true;
            }
        } else if(getRowCount() == 2){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224){
                isMedium = true;
            }
        } else if(getRowCount() == 3){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345){
                isMedium = true;
            }
        } else if(getRowCount() == 4){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468){
                isMedium = true;
            }
        } else {
            isMedium = false;
        }
        return isMedium;
    }

    /**
     * The highest tier: a one-row height of 110 is medium (at least 100) but not large (below
     * 125). Row counts outside 1 to 4 return false.
     */
    protected boolean isLargeHeight(Context context){
        boolean isLarge = false;

        if(getRowCount() == 1){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125){
                isLarge = true;
            }
        } else if(getRowCount() == 2){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270){
                isLarge = true;
            }
        } else if(getRowCount() == 3){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415){
                isLarge = true;
            }
        } else if(getRowCount() == 4){
            if(SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560){
                isLarge = true;
            }
        } else {
            isLarge = false;
        }
        return isLarge;
    }

    /**
     * The weekday is added only when the formatted date does not already start with it. With "Mon"
     * and "12 Jun" the result is "Mon, 12 Jun". With "Mon 12 Jun" it stays as it is. Both are
     * today in the given time zone.
     */
    protected String getDateLabel(Context context, String timeZoneId){
        StringBuilder builder = new StringBuilder();
        String day = WeatherUtils.formatDayInZone(System.currentTimeMillis(), timeZoneId, "EEE");
        String date = DateFormatter.formatDateInZone(context, System.currentTimeMillis(), timeZoneId);

        if(!date.startsWith(day)){
            builder.append(day).append(", ");
        }
        builder.append(date);
        return builder.toString().trim();
    }

    /**
     * Takes the speed in miles per hour, as the mph-to-unit helpers show, and converts it to the
     * stored unit preference, which defaults to Kmh. The value is rounded to a whole number and
     * followed by that unit's label string. For example, 10 mph with Kmh gives about 16.09, which
     * rounds to 16. Any unrecognised stored value falls through to the mile label with no
     * conversion.
     */
    protected String formatWindSpeed(Context context, double speed){
        StringBuilder builder =new StringBuilder();

        if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(speed))));
            builder.append(" ").append( context.getString(R.string.distance_km) );
        } else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(speed))));
            builder.append(" ").append( context.getString(R.string.distance_ms) );
        } else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(speed))));
            builder.append(" ").append( context.getString(R.string.distance_knot) );
        } else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(speed))));
            builder.append(" ").append( context.getString(R.string.distance_fts) );
        } else {
            builder.append(String.valueOf(Math.round(speed)));
            builder.append(" ").append( context.getString(R.string.distance_mi) );
        }
        return builder.toString().trim();
    }

    /**
     * The icon comes from the condition code, but a description containing the case-sensitive word
     * "Humid" replaces it with the humidity drawable. desc must be non-null.
     */
    protected int getWeatherIcon(String desc, String code){
        int icon = WeatherUtils.getIconResource(code);
        if(desc.contains("Humid")){
            icon = R.drawable.humidity;
        }
        return icon;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The address count and units are refreshed before any widget is drawn so each
        // updateAppWidget call sees current values.
        addressCount = ApplicationModules.getAddressList(context).size();
        updateUnits(context);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is drawn inside its own try, so an exception in one widget is printed
            // and the remaining ids are still updated.
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    @Override
    public void onReceive(Context context, Intent i) {
        // super.onReceive dispatches the standard widget broadcasts, such as update and
        // options-changed, to the callbacks above. The custom actions below are only read from
        // extras, so intents without extras stop here.
        super.onReceive(context, i);
        if (i == null || i.getExtras() == null) {
            return;
        }
        Bundle b = i.getExtras();
        String action = "";
        // Stays -1 when the intent carries no widget id extra.
        int appWidgetId = -1;

        if(b.containsKey("com.mibetec.live.weather.forecast.weather.radarWIDGET_ACTION")) {
            action = String.valueOf(i.getExtras().getString("com.mibetec.live.weather.forecast.weather.radarWIDGET_ACTION", ""));
        }

        if(b.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = i.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // An intent without the custom action extra is not a button press from createActionIntent,
        // so nothing more is done.
        if (action.isEmpty()) {
            return;
        }
        DebugLog.loge("["+appWidgetId+"]: " + action );

        if(widgetHandler == null){
            widgetHandler = new WidgetController();
        }

        // The action is compared with each constant in turn without else; because the strings
        // differ, at most one branch runs.
        if(action.equals("com.mibetec.live.weather.forecast.weather.radarWIDGET_NEXT")) {
            widgetHandler.nextAddress(context, appWidgetId, getWidgetClass());
        }
        if(action.equals("com.mibetec.live.weather.forecast.weather.radarWIDGET_PREVIOUS")) {
            widgetHandler.previousAddress(context, appWidgetId, getWidgetClass());
        }

        if(action.equals("com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH")) {
            // With no network, a toast is shown and neither the refresh nor the redraw happens.
            if(!UtilsLib.isNetworkConnect(context)){
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                return;
            }

            // The stored address id for this widget is removed from widgetAddressKeys before
            // requestWidgetRefresh runs, because that method returns early for any key still in
            // the set.
            String addressId = WidgetPreferences.getAddressId(context, appWidgetId);
            if(WidgetPreferences.widgetAddressKeys.contains(addressId)){
                WidgetPreferences.widgetAddressKeys.remove(addressId);
            }
            DebugLog.loge("address_id: " + addressId);
            Address address = ApplicationModules.getAddressByID(context, addressId);

            // The widget is marked as refreshing for its address before the service starts and the
            // widget is redrawn. No refresh happens when the id has no saved address.
            if(address != null && UtilsLib.isNetworkConnect(context)) {
                WidgetPreferences.setRefreshing(appWidgetId, addressId);

                requestWidgetRefresh(context, address);
                refreshWidget(context, appWidgetId);
            }
        }

        if(action.equals("com.mibetec.live.weather.forecast.weather.radar.WIDGET_HOURLY_NEXT")) {
            // The widget id is added to the shared hourly set and only that widget is redrawn; the
            // daily branch below does the same with its own set.
            WidgetPreferences.hourlyNextWidgetIds.add(String.valueOf(appWidgetId));
            WeatherUtils.updateWidget(context, appWidgetId);
        }
        if(action.equals("com.mibetec.live.weather.forecast.weather.radar.WIDGET_DAILY_NEXT")) {
            WidgetPreferences.dailyNextWidgetIds.add(String.valueOf(appWidgetId));
            WeatherUtils.updateWidget(context, appWidgetId);
        }
    }

    // ================================================================================================================
    // Class Abstract Methods
    // ================================================================================================================

    public abstract Class getWidgetClass();
    /**
     * Picks which stored height key and thresholds the tier checks use; only 1 to 4 have
     * thresholds.
     */
    public abstract int getRowCount();
    /**
     * Called after a refresh request has been started for the widget's address.
     */
    public abstract void refreshWidget(Context context, int appWidgetId);


    // ================================================================================================================
    // Class Methods
    // ================================================================================================================

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void setRemoteAdapters(Context context, RemoteViews v, int appWidgetId) {
        // Set up the intent that starts the WidgetDailyService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, WidgetDailyService.class);
        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The URI form of the intent, which includes the widget id extra, becomes its data. Intent
        // equality ignores extras but compares data, so without this step the host could reuse one
        // adapter for different widgets.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.widget_daily_list, intent);
        // The empty layout is shown while the daily adapter supplies no rows; the hourly list gets
        // the same treatment below.
        v.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        // Set up the intent that starts the WidgetHourlyService, which will
        // provide the views for this collection.
        intent = new Intent(context, WidgetHourlyService.class);
        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.widget_hourly_list, intent);
        v.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * Only the 12h/24h and F/C choices are cached; subclasses read these fields while drawing.
     */
    protected void updateUnits(Context context){
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if(WeatherUtils.isFahrenheit(context)) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
    }

    /**
     * The intent targets the runtime subclass, so the broadcast comes back to the same provider's
     * onReceive.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action){
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.mibetec.live.weather.forecast.weather.radarWIDGET_ACTION", action);
        // Every PendingIntent shares request code 0, so the intent action (action plus widget id)
        // is what keeps them distinct. For example, action NEXT on widget 42 becomes NEXT42. With
        // FLAG_UPDATE_CURRENT, identical intents would overwrite each other's extras. onReceive
        // reads the action extra, not this action.
        intent.setAction(action+String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The service gets an id built from latitude and longitude, not the formatted address. A
     * non-numeric coordinate throws, is logged, and no refresh starts. Nor does one start for an
     * id whose last refresh gave up (widgetAddressKeys) until a refresh tap clears it.
     */
    protected void requestWidgetRefresh(Context context, Address address){
        try {
            Intent i = new Intent(context, WidgetService.class);
            i.putExtra("com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH",
                    "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH");
            i.putExtra("ADDRESS_ID", WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()));
            if (WidgetPreferences.widgetAddressKeys.contains(i.getStringExtra("ADDRESS_ID"))) return;
            WidgetService.startRefresh(context, i);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Returns the current address when addressId equals CURRENT_ADDRESS, ignoring case. Otherwise
     * it returns the first saved address whose formatted address matches, also ignoring case, and
     * skips any entry whose comparison throws. It returns null when nothing matches, when
     * addressId is null, or when loading the list fails; the list is loaded even for the
     * current-address case.
     */
    protected Address findAddress(Context context, String addressId){
        try {
            List<Address> addresses = ApplicationModules.getAddressList(context);

            if (addressId.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return ApplicationModules.getCurrentAddress(context);
            } else {
                for (int i = 0; i < addresses.size(); i++) {
                    try {
                        if (addresses.get(i).getFormatted_address().equalsIgnoreCase(addressId)){
                            return addresses.get(i);
                        }
                    } catch (Exception e){
                    }
                }
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
        return null;
    }

}
