/*
 * Draws a large transparent weather widget with current conditions, a clock, the moon phase, a
 * refresh control and hourly and daily lists. updateAppWidget resolves the widget's saved address;
 * with none it pushes an error layout. Otherwise it starts a background task for that widget,
 * which loads weather through the widget controller and hands the result to renderWeather on the
 * main thread. renderWeather fills the views, requests a refresh when data is stale or missing,
 * wires click intents and list templates, and pushes everything at once. Tasks are tracked by
 * widget id, so each new update cancels the previous load for that widget.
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
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.mibetec.live.weather.forecast.weather.radar.widgets.base.BaseWeatherWidget;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x4 extends BaseWeatherWidget  {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Checks run in the order large, medium, compact, so the first height check that matches wins;
     * with none matching, the plain 5x4 layout is used.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_transparent_5x4;
        if (isLargeHeight(context)) {
            layout = R.layout.view_widget_transparent_5x4_note8;
        } else if (isMediumHeight(context)) {
            layout = R.layout.view_widget_transparent_5x4_s8;
        } else if (isCompactHeight(context)) {
            layout = R.layout.view_widget_transparent_5x4_hl;
        }
        return layout;
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        // updateAppWidget replaces the widget's views with this RemoteViews, which sets only the
        // two refresh icons: the animated one while the widget is refreshing, the static one
        // otherwise.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(widgetId)) {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteView);
    }

    /**
     * At most one pending load per widget id, so an update for one widget never cancels another
     * widget's load; a new task replaces the stored entry rather than removing it.
     */
    private final SparseArray<WeatherLoadTask> loadTasks = new SparseArray<>();

    @Override
    public void updateAppWidget(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {

        // Created lazily because resolveAddress below and loadWeather inside WeatherLoadTask both
        // go through it.
        if (widgetHandler == null) {
            widgetHandler = new WidgetController();
        }

        final int addressIndex = WidgetPreferences.getAddressPosition(context, appWidgetId);
        final Address address = widgetHandler.resolveAddress(context, addressIndex, appWidgetId);
        // Each update builds a fresh RemoteViews that only the new task fills and pushes.
        final RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // With no resolvable address, the error views, built on the 4x2 layout, replace the
            // widget at once and no load starts.
            appWidgetManager.updateAppWidget(appWidgetId, buildErrorViews(context, appWidgetId));
        } else {
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WeatherLoadTask loadTask = loadTasks.get(appWidgetId);
            if (loadTask != null) {
                // cancel(true) keeps the older task's onPostExecute from running, so its result
                // cannot overwrite a newer render for the same widget.
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, location);
            loadTasks.put(appWidgetId, loadTask);
            // The argument is ignored; loadWeather uses the location captured in the constructor.
            loadTask.execute("");
        }
    }

    /**
     * Builds a placeholder widget with dashes for every value, a cloudy icon, today's date and the
     * device clock time, and a tap target that opens settings for this widget.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // "12h" splits the clock into hh:mm plus an AM/PM marker; any other value gives 24-hour
        // HH:mm with an empty marker.
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }
        Intent clickIntentTemplate = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent differ under
        // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, one widget's
        // PendingIntent then does not replace another's extras.
        clickIntentTemplate.setAction(String.valueOf(appWidgetId));

        clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentTemplate.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0,
                clickIntentTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.rl_widget, clickPendingIntentTemplate);

        return rv;
    }

    /**
     * Loads weather off the main thread and renders it on the main thread, holding everything
     * renderWeather needs as captured when the update started.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews rv;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.rv = rv;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on the background thread, so the controller's weather lookup does not block the
            // main thread.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Runs on the main thread; a null result is rendered as placeholders by renderWeather.
            showWeather(result);
        }

        protected WeatherEntity loadWeather(String... params) {
            return widgetHandler.loadWeather(context, location);

        }

        protected void showWeather(final WeatherEntity weather) {
            renderWeather(context, appWidgetManager, appWidgetId, rv, address, location, weather);
        }
    }

    private void renderWeather(final Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String location, WeatherEntity weather) {

        // Set only by the missing-data branch below.
        boolean refreshRequested = false;
        rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Device-zone date first; it is replaced by the forecast zone's date once weather is
        // present.
        rv.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));

        /*Layout here*/
        if (weather != null) {
            // Milliseconds east of UTC used for the clock. It stays 0 if the reported offset
            // cannot be parsed, because the exception skips the zone lookups as well.
            int offsetMls = 0;
            // Prefer the current offset of the device or of the forecast's time zone over the reported one
            try {
                // The reported offset is in hours, e.g. "5.5" gives 5.5 * 3,600,000 = 19,800,000
                // ms.
                offsetMls = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {
                    // For the device's own location, this is the device zone's raw offset plus its
                    // DST savings when now falls in daylight time.
                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offsetMls != offset) {
                        offsetMls = offset;
                    }
                } else {
                    // Other locations use the forecast's zone id; TimeZone.getTimeZone returns GMT
                    // for an id it does not know, giving offset 0.
                    TimeZone zone = TimeZone.getTimeZone(weather.getTimezone());
                    int offset = zone.getRawOffset();
                    if (zone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += zone.getDSTSavings();
                    }
                    if (offsetMls != offset) {
                        offsetMls = offset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            rv.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weather.getTimezone()));

            rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            // Humidity is a fraction: 0.634 * 100 rounds to 63, shown as 63%.
            rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weather.getCurrently().getUvIndex()));
            rv.setImageViewResource(R.id.iv_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // The moon phase and today's high and low come from the first daily entry; the phase
            // is a string parsed as a double.
            rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            if (tempUnit.equals("C")) {
                // The Celsius path rounds before converting and rounds again after, so 71.6 goes
                // in as 72; in the Fahrenheit path the second rounding has no further effect.
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round((Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round((Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            }

            if (timeFormat.equals("12h")) {
                // Clock digits and marker are formatted from offsetMls, so they show the
                // location's time rather than the device's.
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offsetMls, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offsetMls, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offsetMls, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds, e.g., "(<type name>) 45%" when precipitation is present, or " 45%" with a
            // leading space when it is not.
            StringBuilder sb = new StringBuilder();
            if (!WeatherUtils.isNoPrecipitation(context, weather.getCurrently().getPrecipType())) {
                sb.append("(").append(WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType())).append(")");
            }

            try {
                // A null probability counts as 0, and the cast truncates, so 0.456 * 100 = 45.6
                // becomes 45; unparseable text yields " 0".
                int value = (int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100);
                sb.append(" ").append(value);
            } catch (NumberFormatException e) {
                sb.append(" 0");
            }
            rv.setTextViewText(R.id.tv_rain_probability, sb.append("%").toString());
            rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

            // Data older than 30 minutes (1,800,000 ms) triggers a refresh request only when a
            // network is connected; the stale data is still drawn now.
            if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1000 * 60 * 30 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

            setRemoteAdapters(context, rv, appWidgetId);
            WeatherUtils.updateWidget(context, appWidgetId);
        } else {
            // Without cached weather, a refresh is requested unless this location key is already
            // in widgetAddressKeys or the device is offline. refreshRequested then forces the animated
            // refresh icon.
            if (!WidgetPreferences.widgetAddressKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                refreshRequested = true;
            }

            // These placeholders mirror buildErrorViews but keep this layout and the address name
            // set above.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rv.setTextViewText(R.id.tv_summary, "--");
            rv.setTextViewText(R.id.tv_temp, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setTextViewText(R.id.tv_wind, "--");
            rv.setTextViewText(R.id.tv_rain_probability, "--");
            rv.setTextViewText(R.id.tv_humidity, "--");
            rv.setTextViewText(R.id.tv_uv_index, "--");
            rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // Three per-widget actions: the refresh icon fires its own, while the hourly and daily
        // lists use templates that each row's fill-in extras complete.
        PendingIntent refreshClick = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH");
        PendingIntent hourlyClick = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_HOURLY_NEXT");
        PendingIntent dailyClick = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_DAILY_NEXT");
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshClick);
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyClick);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyClick);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh requested above for missing data overrides the isRefreshing choice and keeps
        // the animated icon showing.
        if (refreshRequested) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Unlike the error views, this settings intent carries the address text under
        // KEY_LOCATION_WIDGET and adds FLAG_ACTIVITY_CLEAR_TASK.
        Intent clickIntentTemplate = new Intent(context, SettingActivity.class);
        clickIntentTemplate.setAction(String.valueOf(appWidgetId));

        clickIntentTemplate.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        clickIntentTemplate.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0,
                clickIntentTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.rl_widget, clickPendingIntentTemplate);

        // A single push after every setter, so the widget receives its values, clicks and icon
        // state together.
        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }
}
