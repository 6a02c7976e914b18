/*
 * Draws a 4x4 home-screen weather widget, with one saved address per widget. updateAppWidget looks
 * up the widget's address and shows an empty layout when there is none. Otherwise it starts a
 * WeatherLoadTask, which loads weather in the background and passes the result to renderWeather on
 * the main thread. renderWeather fills one RemoteViews with clock, date, temperatures,
 * precipitation and humidity, wires the buttons and list click templates to action intents, and
 * pushes the views to the AppWidgetManager. loadTasks holds the latest task per widget id, and
 * refreshWidget separately swaps the refresh icon and spinner from the stored refreshing flag.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.hourly;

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
import com.mibetec.live.weather.forecast.weather.radar.util.IconResolver;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.mibetec.live.weather.forecast.weather.radar.widgets.base.BaseWeatherWidget;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWeatherWidget {
    /**
     * Latest load task per widget id; an entry is replaced each time a new load starts for that
     * widget.
     */
    private final SparseArray<WeatherLoadTask> loadTasks = new SparseArray<>();

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Checks large, then medium, then compact height, and the first match wins; if none match, the
     * default 4x4 layout is used.
     */
    public int getLayoutId(Context context) {
        int lay = R.layout.view_widget_4x4;
        if (isLargeHeight(context)) {
            lay = R.layout.view_widget_4x4_note8;
        } else if (isMediumHeight(context)) {
            lay = R.layout.view_widget_4x4_s8;
        } else if (isCompactHeight(context)) {
            lay = R.layout.view_widget_4x4_hl;
        }
        return lay;

    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // The controller is created on first use and then reused for later updates.
        if (widgetHandler == null) {
            widgetHandler = new WidgetController();
        }
        int currentWidgetAddressPos = WidgetPreferences.getAddressPosition(context, appWidgetId);
        Address currentAddress = widgetHandler.resolveAddress(context, currentWidgetAddressPos, appWidgetId);
        // This RemoteViews is handed to the load task and filled later by renderWeather on the
        // main thread.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address for this widget, the empty layout is pushed at once and no load task
        // starts.
        if (currentAddress == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The key built from latitude and longitude is used both to load the weather and, in
            // renderWeather, to check widgetAddressKeys.
            String currentLocation = WeatherUtils.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(),
                    currentAddress.getGeometry().getLocation().getLng());

            // A widget runs only one load at a time, so starting a load for a widget cancels its
            // earlier one. A cancelled AsyncTask never reaches onPostExecute, so its
            // result is not drawn.
            WeatherLoadTask loadTask = loadTasks.get(appWidgetId);
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, currentAddress, currentLocation);
            loadTasks.put(appWidgetId, loadTask);
            // doInBackground ignores this argument; everything the task needs is passed to its
            // constructor.
            loadTask.execute(new String[]{""});
        }


    }

    /**
     * Draws either real weather or placeholders, depending on whether weatherData is null, then
     * wires all click intents and pushes rv. The device-clock time and date set first stay visible
     * only when there is no data.
     */
    private void renderWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv,
                               Address currentAddress, String currentLocation, WeatherEntity weatherData) {

        boolean showRefresh = false;

        rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");


        // In 12h mode the hour view gets hh:mm and the AM/PM marker goes to its own view;
        // otherwise the marker view stays blank.
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        rv.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_address_name,currentAddress.getFormatted_address());
        rv.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        // Build an update that holds the updated widget contents
        if (weatherData != null) {
            int offsetMilisecond = 0;
            try {
                // Offset is in hours as a string, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000
                // ms. If parsing fails, the offset stays 0.
                offsetMilisecond = (int) (Float.parseFloat(weatherData.getOffset()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The data's timezone replaces the device default used above, so date and time follow
            // the weather location.
            rv.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weatherData.getTimezone()));
            rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offsetMilisecond, "HH:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offsetMilisecond, "hh:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(offsetMilisecond, "a"));
            }

            rv.setTextViewText(R.id.tv_widget_address_name, currentAddress.getFormatted_address());
            rv.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResId(weatherData.getCurrently().getIcon()));
            if (tempUnit.equals("C")) {
                // Temperatures are rounded before and after the Celsius conversion. Max and min
                // come from the first entry of the daily list.
                rv.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                rv.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())));
                rv.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())));
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            // Clears any bitmap on the background image, so only the resource set on the default
            // background shows.
            rv.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder precipitationText = new StringBuilder();
            // The type name in parentheses is shown only when there is precipitation, e.g. "(name)
            // 35%".
            if (!WeatherUtils.isNoPrecipitation(context, weatherData.getCurrently().getPrecipType())) {
                precipitationText.append("(" + WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType()) + ")");
            }
            try {
                precipitationText.append(" ");
                // A null probability counts as "0". A fraction such as "0.35" becomes 35.0 and is
                // cut to 35 before the percent sign.
                float chanceOfRain = Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100;
                precipitationText.append((int) chanceOfRain);
            } catch (NumberFormatException e) {
                precipitationText.append(" 0");
            }
            precipitationText.append("%");

            rv.setTextViewText(R.id.tv_widget_chance_of_rain, precipitationText.toString());
            // Humidity is a fraction, so 0.62 shows as "62%".
            rv.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100)) + "%");
            // fetch new data when weather data older than 30mins
            // 1,800,000 ms is 30 minutes. Older data is still drawn, and a reload is only
            // requested when a network is available.
            if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, currentAddress);
            }
            setRemoteAdapters(context, rv, appWidgetId);
            WeatherUtils.updateWidget(context, appWidgetId);
        } else {
            // With no data, a reload is requested only when this location key is not already in
            // widgetAddressKeys and a network is available; showRefresh then forces the spinner
            // below.
            if (!WidgetPreferences.widgetAddressKeys.contains(currentLocation) && UtilsLib.isNetworkConnect(context)) {
                showRefresh = true;
                requestWidgetRefresh(context, currentAddress);
            }
            // Placeholders replace every field set from weather data, including the address name
            // set above.
            rv.setTextViewText(R.id.tv_widget_address_name, "--");
            rv.setTextViewText(R.id.tv_widget_summary, "--");
            rv.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResId(""));
            rv.setTextViewText(R.id.tv_widget_temperature, "");
            rv.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.updateWidget(context, appWidgetId);
        }

        String nextWidget = "com.mibetec.live.weather.forecast.weather.radarWIDGET_NEXT";
        String preWidget = "com.mibetec.live.weather.forecast.weather.radarWIDGET_PREVIOUS";
        PendingIntent pendingNextIntent;
        PendingIntent pendingPreIntent;
        PendingIntent pendingRefeshIntent;
        PendingIntent pendingHourlyIntent;
        PendingIntent pendingDailyIntent;

        pendingNextIntent = createActionIntent(context, appWidgetId, nextWidget);
        pendingPreIntent = createActionIntent(context, appWidgetId, preWidget);
        pendingRefeshIntent = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH");
        pendingHourlyIntent = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_HOURLY_NEXT");
        pendingDailyIntent = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_DAILY_NEXT");

        rv.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreIntent);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefeshIntent);
        // Clicks on items in the hourly and daily lists combine their own fill-in intents with
        // these templates.
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourlyIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, pendingDailyIntent);

        // show or hide previous and next
        PendingIntent fake = createActionIntent(context, 11, "fake");
        // The spinner gets an intent with the action "fake" instead of the refresh action, so
        // tapping it while loading does not send a refresh.
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fake);
        // With one address or none there is nothing to cycle through, so both navigation arrows
        // are hidden.
        if (addressCount <= 1) {
            rv.setViewVisibility(R.id.iv_next_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            rv.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }


        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }


        // This runs after the isRefreshing check so that a refresh started above always shows the
        // spinner.
        if (showRefresh) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intentMain = new Intent(context, SettingActivity.class);
        // Intents that differ only in extras match the same PendingIntent. A distinct action per
        // widget id keeps each widget's PendingIntent separate, so FLAG_UPDATE_CURRENT does not
        // overwrite one widget's location extra with another's.
        intentMain.setAction(String.valueOf(appWidgetId));
        intentMain.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts SettingActivity in a fresh task each time.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.ll_widget, pendingMainIntent);
        // Every change above is made only on the local rv; nothing reaches the home screen until
        // this call.
        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }

    /**
     * Used when the widget has no address: it shows only the device date and time, and a tap opens
     * SettingActivity with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        // The pattern is the weekday name followed by the date pattern from
        // WeatherUtils.getDateFormat.
        rv.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormat(context)));

        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intentMain = new Intent(context, SettingActivity.class);
        // As in renderWeather, the widget id as action keeps each widget's PendingIntent separate.
        intentMain.setAction(String.valueOf(widgetId));
        intentMain.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.ll_widget_empty, pendingMainIntent);
        return rv;
    }


    /**
     * Loads the weather off the main thread, then draws into the RemoteViews that was created in
     * updateAppWidget.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        /**
         * Everything renderWeather needs is captured here at creation time, so a later call to
         * updateAppWidget cannot change what this task draws.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews rv;
        private Address currentAddress;
        private String currentLocation;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews rv, Address currentAddress,
                               String currentLocation) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.rv = rv;
            this.currentAddress = currentAddress;
            this.currentLocation = currentLocation;
        }

        protected WeatherEntity doInBackground(String... urls) {
            // Runs off the main thread; widgetHandler is the provider's shared controller.
            return widgetHandler.loadWeather(context, currentLocation);
        }

        protected void onPostExecute(WeatherEntity weather) {
            // Runs on the main thread; a null result is drawn as placeholders by renderWeather.
            renderWeather(context, appWidgetManager, appWidgetId, rv, currentAddress, currentLocation, weather);
        }
    }
}
