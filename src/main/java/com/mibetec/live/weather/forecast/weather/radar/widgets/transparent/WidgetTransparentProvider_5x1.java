/*
 * Renders a one-row home-screen weather widget for a saved address, picking one of several layouts
 * by screen height. An update resolves the widget's address, then starts a background load of that
 * address's weather, keyed by widget id so that only the latest load per widget can post its
 * result. When the load finishes on the main thread, updateViews fills text, icon, time and click
 * targets and pushes them to the widget, asking for a network refresh when data is missing or
 * stale. A missing address short-circuits to a placeholder view instead.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;
import android.util.SparseArray;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.activities.SettingActivity;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.mibetec.live.weather.forecast.weather.radar.widgets.base.BaseWeatherWidget;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x1 extends BaseWeatherWidget {
    /**
     * Latest load task per widget id; each update replaces the entry for its id after cancelling
     * the one it held.
     */
    private final SparseArray<WeatherLoadTask> loadTasks = new SparseArray<>();

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    public int getLayout(Context context) {
        // The first matching height check wins, tested from large to compact; when none match, the
        // default layout stays.
        int layout = R.layout.view_widget_transparent_5x1;
        if (isLargeHeight(context)) {
            layout = R.layout.view_widget_transparent_5x1_note8;
        } else if (isMediumHeight(context)) {
            layout = R.layout.view_widget_transparent_5x1_s8;
        } else if (isCompactHeight(context)) {
            layout = R.layout.view_widget_transparent_5x1_hl;
        }
        return layout;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Only the two refresh icons are set on this fresh view set, so this call swaps the icon
        // state without loading weather.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout(context));
        // A widget being refreshed shows the animated icon in place of the static refresh button.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because the first update can arrive before anything else has set the
        // shared controller.
        if (widgetHandler == null) {
            widgetHandler = new WidgetController();
        }
        int addressPosition = WidgetPreferences.getAddressPosition(context, appWidgetId);
        Address address = widgetHandler.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout(context));
        // No task is started for a missing address; the placeholder layout is pushed directly.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createNotFoundViews(context, appWidgetId));
            return;
        }
        // The latitude and longitude key is both the lookup key for cached weather and the key
        // checked later against the widget address keys.
        String location = WeatherUtils.buildLocationKey(
                address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());

        // Only one load runs per widget. The previous task is cancelled so an older
        // result cannot overwrite a newer request's views.
        WeatherLoadTask loadTask = loadTasks.get(appWidgetId);
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, location);
        loadTasks.put(appWidgetId, loadTask);
        // The single empty string is ignored, because loadWeather reads the location captured in
        // the constructor.
        loadTask.execute(new String[]{""});
    }

    /**
     * Raw AsyncTask: doInBackground runs off the main thread, and onPostExecute runs on it. A
     * cancelled task gets onCancelled instead of onPostExecute, which is why cancelling in
     * updateAppWidget drops its result.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyWeather((WeatherEntity) result);
        }

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        protected WeatherEntity loadWeather(String... params) {
            // The entity may be null, for example when nothing is cached yet for this key;
            // updateViews handles that case.
            return widgetHandler.loadWeather(context, location);
        }

        protected void applyWeather(WeatherEntity resultEntity) {
            updateViews(context, manager, widgetId, views, address, location, resultEntity);
        }
    }

    private void updateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Device-zone date as a fallback; it is overwritten below when weather data supplies its
        // own time zone.
        views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));
        boolean requestRefresh = false;

        if (weatherEntity != null) {
            int localOffset = 0;
            try {
                // The offset is read as hours in a string and scaled to milliseconds, so "5.5"
                // gives 19,800,000. After a successful parse, the zone-derived value below always
                // replaces it. If parsing throws, the zone step is skipped and the time is shown
                // at offset 0.
                localOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {
                    // The current-location address follows the device clock: raw offset plus DST
                    // savings while daylight time is in effect, so a zone at +1h in summer with 1h
                    // DST gives 7,200,000.
                    int currentTimeZoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        currentTimeZoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (localOffset != currentTimeZoneOffset) {
                        localOffset = currentTimeZoneOffset;
                    }
                } else {
                    // An unrecognised zone id makes TimeZone fall back to GMT, giving an offset of
                    // 0 here.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int timezoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        timezoneOffset += timeZone.getDSTSavings();
                    }
                    if (localOffset != timezoneOffset) {
                        localOffset = timezoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weatherEntity.getTimezone()));

            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

            // Stored temperatures are converted for "C". Each value is rounded to a whole number
            // before conversion and rounded again afterwards. The first daily entry supplies
            // today's high and low, so at least one daily entry must exist.
            if (tempUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // The outer round leaves the already whole value unchanged.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            if (timeFormat.equals("12h")) {
                // In 12-hour mode the am/pm marker goes in its own view; 24-hour mode clears that
                // view.
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(localOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(localOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(localOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // 30 * 60 * 1000 is 1,800,000 ms. Data that old triggers a refresh only when online,
            // and requestRefresh stays false here, so the icon follows isRefreshing.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            // A refresh is requested only if this location key is not already tracked and the
            // device is online; only then is requestRefresh set.
            if (!WidgetPreferences.widgetAddressKeys.contains(location)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    requestRefresh = true;
                }
            }

            // Without data, the date and time come straight from the device clock, with "--"
            // placeholders for the weather fields.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The static refresh button sends the refresh action for this widget id, while the
        // animated icon gets its own separate pending intent.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This runs after the isRefreshing choice, so a refresh started above always shows the
        // animated icon, whatever isRefreshing reported.
        if (requestRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's intent distinct. Because of that,
        // request code 0 with FLAG_UPDATE_CURRENT does not merge the launch intents of different
        // widgets.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from outside an
        // activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // This pushes the full view set, including the pending intents, and replaces what the
        // widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
        // The placeholder uses the 4x2 transparent layout rather than the height-selected one, and
        // it sets no refresh click handlers.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Here the settings screen receives the widget id rather than an address name, since no
        // address was resolved. The flags also omit CLEAR_TASK, unlike the intent built in
        // updateViews.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }
}
