/*
 * Draws a one-row transparent weather widget. updateAppWidget resolves the widget's saved address;
 * with no address it pushes fallback views at once. Otherwise it cancels any fetch still running
 * for that widget id, records a new WeatherFetchTask in loadTasks and starts it. The task loads
 * weather through widgetHandler on a worker thread and hands the result to bindWeatherViews on the
 * main thread, which fills the views, may request a refresh when data is missing or stale, sets
 * the click intents and pushes the views. refreshWidget only swaps the refresh icon and the
 * spinner.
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

public class WidgetTransparentProvider_4x1 extends BaseWeatherWidget {
    /**
     * Only the latest fetch per widget id is kept. Starting a new one cancels the previous
     * one.
     */
    private final SparseArray<WeatherFetchTask> loadTasks = new SparseArray<>();

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }


    /**
     * Picks the layout variant by screen height class. The checks run from large to compact and
     * the first match wins; when none match, the base 4x1 layout is used.
     */
    public int chooseLayout(Context context) {
        int layoutId = R.layout.view_widget_transparent_4x1;

        if (isLargeHeight(context)){
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        } else if (isMediumHeight(context)){
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        }else if (isCompactHeight(context)){
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        }
        return layoutId;
    }

    /**
     * Pushes a views object that sets only the visibility of the refresh icon and the spinner; no
     * weather values are bound here.
     */
    @Override
    public void refreshWidget(Context context, int widgetId) {
        RemoteViews view = new RemoteViews(
                context.getPackageName(),
                chooseLayout(context));
        // While refreshing the spinner is shown, otherwise the static refresh icon.
        if (!WidgetPreferences.isRefreshing(widgetId)) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        } else {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, view);
    }


    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // widgetHandler is created on first use, then reused by later updates and by
        // WeatherFetchTask.doInBackground.
        if (widgetHandler == null)
            widgetHandler = new WidgetController();

        final int addressPos = WidgetPreferences.getAddressPosition(context, appWidgetId);
        Address address = widgetHandler.resolveAddress(context, addressPos, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), chooseLayout(context));

        // This date label uses the device time zone; bindWeatherViews later fills tv_widget_day
        // from the weather's own zone.
        views.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));

        if (address == null) {

            // buildFallbackViews returns a new RemoteViews on the 4x2 transparent layout, so the
            // date set on views above is not carried over.
            views = buildFallbackViews(context, appWidgetId);

            appWidgetManager.updateAppWidget(appWidgetId, views);

        } else {

            String locationId = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );

            // A task still running for this widget is cancelled, and AsyncTask does not call
            // onPostExecute for a cancelled task, so only the newest fetch draws the widget.
            WeatherFetchTask loadTask = loadTasks.get(appWidgetId);
            if (loadTask != null){
                loadTask.cancel(true);
            }

            loadTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, address, locationId);
            loadTasks.put(appWidgetId, loadTask);

            // The string argument is never read by doInBackground.
            loadTask.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It fills the address, clock, temperatures and
     * icon when weatherData is present, or dashes and the device clock when it is null. It then
     * sets up the refresh, spinner and settings clicks and pushes the views.
     */
    private void bindWeatherViews(Context context,
                                  AppWidgetManager appWidgetManager,
                                  int appWidgetId,
                                  RemoteViews views,
                                  Address address,
                                  String locationId,
                                  WeatherEntity weatherData) {
        // Set only when this call starts a refresh for missing data, so that the spinner is forced
        // on further down.
        boolean refreshRequested = false;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

        if (weatherData != null) {
            // Example: a weather offset of "-5" gives parsedOffset = -5 * 3,600,000 = -18,000,000
            // ms.
            int timeZoneOffset = 0;
            int parsedOffset = 0;
            try {
                // offset is given in hours
                parsedOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);

            // For the device's own location, the device zone is used: its raw offset plus DST
            // savings while DST is in effect, e.g. 3,600,000 + 3,600,000 = 7,200,000 ms for a
            // one-hour zone in summer time.
            if (address.isCurrentAddress) {
                timeZoneOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                    timeZoneOffset += TimeZone.getDefault().getDSTSavings();
                // In both branches timeZoneOffset ends up holding the zone-derived value, whether
                // or not it matches parsedOffset.
                if (parsedOffset == timeZoneOffset)
                    timeZoneOffset = parsedOffset;
            } else {
                // Other locations use the zone id from the weather data; TimeZone.getTimeZone
                // returns GMT for an id it does not recognise, which gives offset 0.
                TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                timeZoneOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                    timeZoneOffset += timeZone.getDSTSavings();
                if (parsedOffset == timeZoneOffset)
                    timeZoneOffset = parsedOffset;
            }
            } catch (Exception e){
                // Reached when the offset text fails to parse or the zone lookup throws;
                // parsedOffset then becomes the clock offset, and it is still 0 if the parsing
                // itself failed.
                DebugLog.loge(e);
                timeZoneOffset = parsedOffset;
            }
            // tv_widget_day follows the weather's zone, unlike tv_widget_date, which was set from
            // the device zone before the fetch.
            views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weatherData.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_summary,
                    getWeatherIcon(
                            weatherData.getCurrently().getSummary(),
                            weatherData.getCurrently().getIcon()));

            // Each value is rounded before and after WeatherUtils.fahrenheitToCelsius. For example, 71.6 is
            // passed in as 72.
            if (tempUnit.equals("C")) {
                // Max and min come from the first daily entry, so the daily list must hold at
                // least one entry or get(0) throws here.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                        (Math.round(weatherData.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                                (Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                                (Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                views.setTextViewText(R.id.tv_temp,
                        String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The clock shows the current time shifted by timeZoneOffset; in 24-hour mode the
            // AM/PM field is emptied.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time,
                        DateFormatter.formatCurrentTime(timeZoneOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type,
                        DateFormatter.formatCurrentTime(timeZoneOffset, "a"));

            } else {
                views.setTextViewText(R.id.tv_time,
                        DateFormatter.formatCurrentTime(timeZoneOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // data older than 30 minutes
            if (((System.currentTimeMillis() - weatherData.getUpdatedTime())
                    >= 1800000L)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    // A refresh for stale data leaves refreshRequested false, so the icon state
                    // below still follows isRefreshing alone.
                    requestWidgetRefresh(context, address);
                }
            }
        } else {
            // With no weather data, a refresh starts only when the device is online and
            // widgetAddressKeys does not already hold this location key.
            if (!WidgetPreferences.widgetAddressKeys.contains(locationId) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                refreshRequested = true;
            }

            // Without weather data, the date and the clock come from the device clock with no zone
            // offset.
            views.setTextViewText(R.id.tv_widget_day,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary,
                    R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

            } else {
                views.setTextViewText(R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

        }

        // The refresh icon's click intent is built from this widget's id and the refresh action
        // string.
        PendingIntent pendingIntent = createActionIntent(
                context,
                appWidgetId,
                "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent);

        // The spinner gets its own click intent, built from the constant 11 and the action "fake"
        // rather than from the widget id.
        PendingIntent loadingIntent = createActionIntent(
                context,
                11,
                "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, loadingIntent);

        // Visibility follows isRefreshing, and refreshRequested then overrides it to show the
        // spinner.
        if (!WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        if (refreshRequested) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Every settings intent uses request code 0, so using the widget id as the action keeps
        // each widget's PendingIntent distinct; with FLAG_UPDATE_CURRENT, a shared action would
        // let one widget's extras overwrite another's.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent addressIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.rl_widget, addressIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds a complete no-location view on the 4x2 transparent layout, showing the not-found
     * label, dashes, the cloudy icon and the device clock; a tap opens SettingActivity for this
     * widget.
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name,
                context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
        // Unlike the settings intent in bindWeatherViews, this one carries the widget id as an
        // extra and does not clear the task.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent addressIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.rl_widget, addressIntent);
        return views;
    }

    /**
     * Carries everything bindWeatherViews needs, so the weather load can run off the main thread
     * while the drawing happens on it.
     */
    private class WeatherFetchTask extends AsyncTask<String, String, WeatherEntity> {
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Context context;
        private Address address;
        private String locationId;

        WeatherFetchTask(Context context,
                         AppWidgetManager appWidgetManager,
                         int appWidgetId,
                         RemoteViews views,
                         Address address,
                         String locationId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationId = locationId;
        }

        /**
         * Runs on a worker thread; a null result makes bindWeatherViews show placeholders and
         * possibly request a refresh.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return widgetHandler.loadWeather(context, locationId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherData) {
            // Called on the main thread with the loaded data, which may be null.
            bindWeatherViews(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    views,
                    address,
                    locationId,
                    weatherData);
        }
    }

}
