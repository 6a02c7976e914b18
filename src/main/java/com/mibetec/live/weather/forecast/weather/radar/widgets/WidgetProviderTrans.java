/*
 * Drives a home-screen weather widget for one location: updateAppWidget picks the widget's saved
 * address and starts a background load, and bindWeatherViews fills a RemoteViews with date, time,
 * place and the current or matching hourly conditions before posting it. With no address, a
 * placeholder state with dashes and a settings shortcut is posted instead. The loadTasks map keeps
 * at most one load per widget id, and WidgetPreferences.isRefreshing decides whether the spinner
 * or the refresh button shows, both here and in refreshWidget.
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
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.widgets.base.BaseWeatherWidget;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends BaseWeatherWidget {
    /**
     * Keyed by app widget id; holds the most recent WeatherLoadTask for each widget so the next
     * update can cancel it. Entries are replaced, not removed, when a load ends.
     */
    private final SparseArray<WeatherLoadTask> loadTasks = new SparseArray<>();

    @Override
    public Class getWidgetClass() {
        return WidgetProviderTrans.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    public int getLayoutId(Context context) {
        return R.layout.view_widget_trans_3x2;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Posts a new RemoteViews from the same layout on which only the refresh button and
        // spinner visibility are set, so the refresh state can change without waiting for a
        // weather load.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // The same visibility rule as the end of bindWeatherViews: while isRefreshing holds, the
        // spinner replaces the refresh button.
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
        // Created on first use; the same instance serves resolveAddress here and loadWeather
        // inside WeatherLoadTask, so it must exist before the task runs.
        if (widgetHandler == null) {
            widgetHandler = new WidgetController();
        }
        int addressPosition = WidgetPreferences.getAddressPosition(context, appWidgetId);
        Address address = widgetHandler.resolveAddress(context, addressPosition, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address, the placeholder is posted at once and no load task is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            // This lat/lng key identifies the location both for loadWeather and for the
            // widgetAddressKeys check when no weather comes back.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Only a widget's latest request should bind. A cancelled AsyncTask skips onPostExecute, so
            // an older result cannot overwrite a newer one.
            WeatherLoadTask loadTask = loadTasks.get(appWidgetId);
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, location);
            loadTasks.put(appWidgetId, loadTask);
            // AsyncTask.execute must be called on the main thread; the result comes back to
            // onPostExecute on that thread.
            loadTask.execute("");
        }
    }

    /**
     * Fills the views handed in by the task and posts them; it runs on the main thread from
     * onPostExecute. weather may be null, which shows dashes and may start a refresh.
     */
    private void bindWeatherViews(final Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weather) {
        // Set only when this call asks for a refresh, so the spinner can be forced on at the end.
        boolean load = false;

        views.setTextViewText(R.id.tv_day_widget, DateFormatter.formatCurrentDateWithPattern(context, "EEE") + " " + DateFormatter.formatCurrentDate(context));

        // Device offset in ms, with daylight saving added when now falls inside it: a raw offset
        // of 3,600,000 plus DST savings of 3,600,000 gives 7,200,000.
        int currentTimezoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentTimezoneOffset += TimeZone.getDefault().getDSTSavings();
        }
        String time = DateFormatter.formatCurrentTime(currentTimezoneOffset, "HH:mm");
        // timeFormat "12h" switches to a 12-hour clock with an AM/PM marker; any other value keeps
        // the 24-hour pattern.
        if (timeFormat.equals("12h")){
            time = DateFormatter.formatCurrentTime(currentTimezoneOffset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, time);
        // Set here so the place shows even when the weather branches below set nothing; the
        // null-weather branch overwrites it with dashes.
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weather != null) {

            int offset = 0;
            try {
                // getOffset is hours as text, turned into ms: "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000. A parse failure is logged and leaves 0.
                offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Whenever the parsed offset differs, the device offset replaces it, so all hour keys
            // below are in device local time.
            if (offset != currentTimezoneOffset) {
                offset = currentTimezoneOffset;
            }
            String formattedDate = DateFormatter.formatCurrentTime(offset, "HH:mm");
            if (timeFormat.equals("12h")) {
                formattedDate = DateFormatter.formatCurrentTime(offset, "hh:mm a");
            }
            // yyMMddHH keys compare to the hour: two instants match only when year, month, day and
            // hour agree in that offset, so 10:05 and 10:59 match but 10:59 and 11:00 do not.
            String currentHourKey = DateFormatter.formatCurrentTime(offset, "yyMMddHH");
            // getTime is multiplied by 1000 to turn it into ms before formatting.
            String dataHourKey = DateFormatter.formatDate(weather.getCurrently().getTime() * 1000L, offset, "yyMMddHH");

            // Current conditions are used only when they fall in the present hour; this branch
            // never asks for a refresh, whatever getUpdatedTime says.
            if (dataHourKey != null && dataHourKey != null && currentHourKey.equals(dataHourKey)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weather.getCurrently().getIcon()));

                if (tempUnit.equals("C")) {
                    // The stored temperature is treated as Fahrenheit: for "C" it is rounded,
                    // converted and rounded again, so 68.4 becomes 68 before conversion.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weather.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // A null bitmap clears any image on the background view.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {

                boolean continueProcedure = false;
                DataHour dataHour = null;
                ArrayList<DataHour> dataHours = new ArrayList<>();
                dataHours = weather.getHourly().getData();

                // Linear scan for the first hourly entry in the current hour, skipping null
                // entries. When none matches, dataHour keeps the last entry seen but is not shown,
                // because continueProcedure stays false; an empty list behaves the same way.
                for (int j = 0; j < dataHours.size(); j++) {
                    dataHour = dataHours.get(j);
                    if (dataHour != null) {
                        dataHourKey = DateFormatter.formatDate(dataHour.getTime() * 1000L, offset, "yyMMddHH");

                        if (currentHourKey.equals(dataHourKey)) {
                            continueProcedure = true;
                            break;
                        }
                    }
                }

                // Without a matching hour, summary, icon and temperature keep whatever the layout
                // inflated in updateAppWidget shows.
                if (continueProcedure) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(dataHour.getIcon()));

                    if (tempUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // Data older than 30 minutes (1,800,000 ms) is still shown if an hour matches, and a
                // refresh is asked for either way.
                if (System.currentTimeMillis() - weather.getUpdatedTime() >= 30 * 60 * 1000) {
                    requestWidgetRefresh(context, address);
                }
            }
        } else {
            // A refresh is asked for only when widgetAddressKeys lacks this location key, so
            // repeated binds for a location already listed start no new request.
            if (!WidgetPreferences.widgetAddressKeys.contains(location)) {
                load = true;
                requestWidgetRefresh(context, address);
            }

            // Every weather field falls back to dashes or blanks, including the address set above.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResId(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each button gets its own PendingIntent, built by createActionIntent from the widget id
        // and an action string.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        DebugLog.loge("isWidgetRefreshing: " + WidgetPreferences.isRefreshing(appWidgetId));
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the isRefreshing check above, so a fetch started in this call always shows the
        // spinner.
        if (load) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's Intent distinct under
        // Intent.filterEquals, which ignores extras; with request code 0 and FLAG_UPDATE_CURRENT,
        // widgets would otherwise share one PendingIntent and the last bind would overwrite its
        // extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK is required to start an activity from a non-activity context, and together with
        // CLEAR_TASK it clears the existing task before SettingActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        // updateAppWidget replaces the widget's whole RemoteViews, so every view set above must be
        // set again on each bind.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Built from the same layout as the weather views; shows a not-found label, today's date, the
     * clock in the chosen format and dashes, and opens SettingActivity with the widget id as an
     * extra when tapped.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans_3x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")){
            // In 12h mode the AM/PM marker goes to its own text view; in 24h mode that view is
            // emptied.
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }

    /**
     * Holds everything bindWeatherViews needs so the result can be bound after the background
     * load; as an inner class it also reaches the provider's widgetHandler and bindWeatherViews.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        /**
         * Runs on a worker thread, so loadWeather may block here without stalling the UI.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        /**
         * Runs on the main thread and only if the task was not cancelled; a null result is passed
         * on and shown as dashes.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        protected WeatherEntity fetchWeather(String... params) {
            return widgetHandler.loadWeather(context, location);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, location, weatherEntity);
        }
    }
}
