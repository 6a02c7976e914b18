/*
 * Draws a weather widget from the view_widget_5x3 layouts for one saved location per widget
 * instance. updateAppWidget resolves the widget's stored location through WidgetController and
 * shows an empty layout when there is none. Otherwise it starts a WeatherFetchTask, which loads
 * weather data off the main thread and hands it to populateViews. populateViews fills in the
 * clock, date, current conditions, sunrise and sunset, temperatures in the chosen unit, rain
 * chance and wind, and asks for new data when it is missing or stale. It also wires taps for next,
 * previous, refresh, the hourly and daily lists and the settings screen. currentTasks keeps one
 * fetch per widget id, and refreshWidget only switches between the refresh icon and its animation.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets;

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
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.widgets.base.BaseWeatherWidget;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWeatherWidget {

    /**
     * Holds at most one fetch per widget id. cancel(true) makes AsyncTask skip
     * onPostExecute, so a cancelled fetch never reaches populateViews and cannot overwrite a newer
     * result.
     */
    private final SparseArray<WeatherFetchTask> currentTasks = new SparseArray<>();
    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Height buckets are checked from largest to smallest, and the default layout is kept when
     * none match. refreshWidget and updateAppWidget both call this, so both inflate the same
     * layout.
     */
    public int getLayoutResId(Context context) {
        int layoutId = R.layout.view_widget_5x3;
        if (isLargeHeight(context)) {
            layoutId = R.layout.view_widget_5x3_note8;
        } else if (isMediumHeight(context)) {
            layoutId = R.layout.view_widget_5x3_s8;
        } else if (isCompactHeight(context)) {
            layoutId = R.layout.view_widget_5x3_hl;
        }
        return layoutId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // The static refresh icon and its animated form are swapped so that only one of them
        // shows, depending on whether a refresh is recorded for this widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(context));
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
        // widgetHandler is created lazily here because the fetch task later calls loadWeather on
        // it.
        if (widgetHandler == null) {
            widgetHandler = new WidgetController();
        }
        int addressPosition = WidgetPreferences.getAddressPosition(context, appWidgetId);
        // resolveAddress clamps a stale or -1 position into the current list and saves it. It
        // returns null only when no addresses are saved.
        Address address = widgetHandler.resolveAddress(context, addressPosition,appWidgetId);

        // The views are built before the fetch and handed to the task, which fills them once data
        // arrives.
        RemoteViews widgetLayout = new RemoteViews(context.getPackageName(), getLayoutResId(context));
        //if not address
        if (address == null) {
            // Returns before any fetch is started.
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
            return;
        }

        String id = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());

        WeatherFetchTask currentTask = currentTasks.get(appWidgetId);
        if (currentTask != null){
            currentTask.cancel(true);
        }

        currentTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, widgetLayout, address, id);
        currentTasks.put(appWidgetId, currentTask);
        // The argument is passed through to fetchWeather but not read there; the location key
        // comes from the task's id field.
        currentTask.execute("");

    }

    /**
     * Runs on the main thread from onPostExecute. A null weatherData selects the placeholder
     * branch.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetLayout, Address address, String id, WeatherEntity weatherData) {
        boolean isRequestWeatherData = false;

        // The device-local clock is shown first; when weather data exists, these texts are
        // replaced with the location's time.
        widgetLayout.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm"));
        widgetLayout.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            widgetLayout.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),"hh:mm"));
            widgetLayout.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(),"a"));
        }

        // The date uses the device timezone here and is replaced below by one using the data's
        // timezone.
        widgetLayout.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
        widgetLayout.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        widgetLayout.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResId(""));

        //in case weather data exist
        if (weatherData != null) {
            int timeOffset = 0;
            // Index 0 of the daily list is treated as today for sunrise, sunset and the max and
            // min temperatures.
            DataDay todayWeatherData = weatherData.getDaily().getData().get(0);

            int gmt;
            try {
                // The offset string is in hours, so "5.5" gives 5.5 × 60 × 60 × 1000 = 19800000
                // ms.
                timeOffset = (int)(Float.parseFloat(weatherData.getOffset()) * 60.0f * 60.0f * 1000.0f);
                // For the device's own location the device timezone is used; otherwise the
                // timezone named in the data is used. Either way the offset is the raw offset plus
                // DST savings when DST is in effect, so a zone with a +1 h raw offset during DST
                // gives 3600000 + 3600000 = 7200000 ms.
                if (address.isCurrentAddress) {
                    gmt = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        gmt += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset == gmt) {
                        gmt = timeOffset;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                    gmt = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        gmt += timeZone.getDSTSavings();
                    }
                    if (timeOffset == gmt) {
                        gmt = timeOffset;
                    }
                }
            } catch (Exception e) {
                // If parseFloat threw, timeOffset is still 0, so times show at a zero offset. A
                // later failure keeps the offset already parsed.
                gmt = timeOffset;
                DebugLog.loge(e);
            }

            widgetLayout.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weatherData.getTimezone()));
            // Humidity arrives as a fraction: 0.634 × 100 = 63.4, which rounds to 63 and shows as
            // "63%".
            widgetLayout.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity()*100.0))+"%");
            widgetLayout.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherData.getCurrently().getUvIndex()));
            widgetLayout.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            widgetLayout.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            widgetLayout.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            widgetLayout.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResId(weatherData.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset are epoch seconds, so they are multiplied by 1000 into
                // milliseconds for DateFormatter, using the gmt offset chosen above.
                widgetLayout.setTextViewText(R.id.tv_sunrise, DateFormatter.formatDate(todayWeatherData.getSunriseTime() * 1000L, gmt, "hh:mm a"));
                widgetLayout.setTextViewText(R.id.tv_sunset, DateFormatter.formatDate(todayWeatherData.getSunsetTime() * 1000L, gmt, "hh:mm a"));
                widgetLayout.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmt, "hh:mm"));
                widgetLayout.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(gmt, "a"));
            } else {
                widgetLayout.setTextViewText(R.id.tv_sunrise, DateFormatter.formatDate(todayWeatherData.getSunriseTime() * 1000L, gmt, "HH:mm"));
                widgetLayout.setTextViewText(R.id.tv_sunset, DateFormatter.formatDate(todayWeatherData.getSunsetTime() * 1000L, gmt, "HH:mm"));
                widgetLayout.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmt, "HH:mm"));
                widgetLayout.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // The "F" branch shows the raw values, so the source temperatures are Fahrenheit. Here
            // they are rounded before fahrenheitToCelsius and rounded again after it.
            if (tempUnit.equals("C")) {
                widgetLayout.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                widgetLayout.setTextViewText(R.id.tv_widget_temp_unit, "C");
                widgetLayout.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                widgetLayout.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                    widgetLayout.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                    widgetLayout.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    widgetLayout.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                    widgetLayout.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Removes any image previously set on the bitmap background view.
            widgetLayout.setImageViewBitmap(R.id.iv_background_widget, null);


            // This builds text such as "(type) 40%" from a probability of "0.4". With no
            // precipitation type the text starts with a space, as in " 40%".
            StringBuilder precipitationText = new StringBuilder();
            if (!WeatherUtils.isNoPrecipitation(context, weatherData.getCurrently().getPrecipType())) {
                precipitationText.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability is read as "0", and the int cast drops any fraction. An
                // unparseable value appends " 0" instead, so the text always ends in a number and
                // "%".
                float chanceOfRain = Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100.0f;
                precipitationText.append(" ").append((int) chanceOfRain);
            } catch (NumberFormatException ex) {
                precipitationText.append(" 0");
            }
            precipitationText.append("%");

            widgetLayout.setTextViewText(R.id.tv_rain_probability, precipitationText.toString());

            widgetLayout.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));

            //check refresh weatherData
            if ((System.currentTimeMillis() - weatherData.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

            setRemoteAdapters(context, widgetLayout, appWidgetId);
            WeatherUtils.updateWidget(context, appWidgetId);
        } else {
            // A location key listed in widgetAddressKeys does not start a new request here.
            // isRequestWeatherData forces the refresh animation further down.
            if (!WidgetPreferences.widgetAddressKeys.contains(id) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                isRequestWeatherData = true;
            }
            // Every data field falls back to "--", the address name included, and the unit is left
            // blank.
            widgetLayout.setTextViewText(R.id.tv_widget_address_name, "--");
            widgetLayout.setTextViewText(R.id.tv_widget_summary, "--");
            widgetLayout.setTextViewText(R.id.tv_humidity, "--");
            widgetLayout.setTextViewText(R.id.tv_uv_index, "--");
            widgetLayout.setTextViewText(R.id.tv_wind, "--");
            widgetLayout.setTextViewText(R.id.tv_rain_probability, "--");

            widgetLayout.setTextViewText(R.id.tv_temp_max, "--");
            widgetLayout.setTextViewText(R.id.tv_temp_min, "--");

            widgetLayout.setTextViewText(R.id.tv_sunrise, "--");
            widgetLayout.setTextViewText(R.id.tv_sunset, "--");

            widgetLayout.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
            widgetLayout.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResId(""));
            widgetLayout.setTextViewText(R.id.tv_widget_temperature, "--");
            widgetLayout.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        //click to navigate between locations
        PendingIntent clickIntentNext = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_NEXT");
        PendingIntent clickIntentPrevious = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_PREVIOUS");
        PendingIntent clickIntentRefreshWidget = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH");

        PendingIntent clickHourlyIntentNext = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_HOURLY_NEXT");
        PendingIntent clickDailyIntentNext = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_DAILY_NEXT");

        widgetLayout.setOnClickPendingIntent(R.id.iv_next_widget, clickIntentNext);
        widgetLayout.setOnClickPendingIntent(R.id.iv_previous_widget, clickIntentPrevious);
        widgetLayout.setOnClickPendingIntent(R.id.iv_refresh_widget, clickIntentRefreshWidget);

        // Collection rows cannot set their own PendingIntents. Each row supplies a fill-in Intent
        // that is merged into these templates when tapped.
        widgetLayout.setPendingIntentTemplate(R.id.widget_hourly_list, clickHourlyIntentNext);
        widgetLayout.setPendingIntentTemplate(R.id.widget_daily_list,clickDailyIntentNext);

        PendingIntent clickRefreshAnimation = createActionIntent(context, 11, "fake");
        widgetLayout.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, clickRefreshAnimation);

        // addressCount comes from the base class. With one address or none, stepping would land on
        // the same location, so the arrows are hidden.
        if(addressCount <= 1){
            widgetLayout.setViewVisibility(R.id.iv_next_widget,View.GONE);
            widgetLayout.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        }else{
            widgetLayout.setViewVisibility(R.id.iv_next_widget,View.VISIBLE);
            widgetLayout.setViewVisibility(R.id.iv_previous_widget,View.VISIBLE);
        }

        // Same swap as refreshWidget, applied to the full layout.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            widgetLayout.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widgetLayout.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            widgetLayout.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            widgetLayout.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This comes after the isRefreshing check so that a request just started here always shows
        // the animation.
        if (isRequestWeatherData) {
            widgetLayout.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widgetLayout.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intentWeatherSetting = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's Intent distinct under
        // Intent.filterEquals. So with request code 0 and FLAG_UPDATE_CURRENT, one widget's
        // PendingIntent does not overwrite another's extras.
        intentWeatherSetting.setAction(String.valueOf(appWidgetId));
        intentWeatherSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK is needed to start an activity from a non-activity context; with CLEAR_TASK the
        // existing task is cleared before settings opens.
        intentWeatherSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        widgetLayout.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentWeatherSetting, PendingIntent.FLAG_UPDATE_CURRENT));
        // updateAppWidget replaces everything this widget showed before with these views.
        appWidgetManager.updateAppWidget(appWidgetId, widgetLayout);
    }

    /**
     * Shown when no address is saved: only the current date and time, and a tap that opens
     * settings.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The pattern is "EEE, " followed by the app's date format, which puts the short weekday
        // name before the date.
        String text = "EEE, " + WeatherUtils.getDateFormat(context);
        text = UtilsLib.getDateTime(System.currentTimeMillis(), text);
        views.setTextViewText(R.id.tv_day_widget_empty, text);
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            text = UtilsLib.getDateTime(System.currentTimeMillis(),"hh:mm a");
        } else {
            text = UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm");
        }
        views.setTextViewText(R.id.tv_time_widget_empty, text);

        //click open setting
        Intent intentWeatherSetting = new Intent(context, SettingActivity.class);
        intentWeatherSetting.setAction(String.valueOf(appWidgetId));
        // This intent carries the widget id as an extra, where the main layout's intent carries
        // the location name.
        intentWeatherSetting.putExtra("appWidgetId", appWidgetId);
        intentWeatherSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intentWeatherSetting, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Loads weather data on a background thread and draws the result on the main thread. The
     * fields capture everything populateViews needs, because the task finishes after
     * updateAppWidget has returned. As an inner class it reaches the provider's widgetHandler and
     * populateViews.
     */
    private class WeatherFetchTask extends AsyncTask<String, Integer, WeatherEntity>{


        private Context context;
        private AppWidgetManager appWidgetManager;
        private RemoteViews widgetViews;
        private Address address;
        private int appWidgetId;

        private String id;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetViews, Address address, String id){
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.widgetViews = widgetViews;
            this.address = address;
            this.id = id;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity results) {
            applyWeather(results);
        }

        protected WeatherEntity fetchWeather(String... params) {
            // Reads widgetHandler from the enclosing provider when the task runs, so it relies on
            // updateAppWidget having set it.
            return widgetHandler.loadWeather(context, id);
        }

        protected void applyWeather(WeatherEntity results) {
            populateViews(context, appWidgetManager, appWidgetId, widgetViews, address, id, results);
        }
    }

}
