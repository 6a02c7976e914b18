/*
 * Posts a weather notification once for a configured hour. onHandleIntent checks the HOUR_OF_DAY
 * extra against the clock and, in the first minutes of that hour, saves a date-plus-hour flag so
 * the slot fires once, then calls fetchNotificationWeather. That method picks an address, shows
 * cached weather at once, and stops there if the cache is under 15 minutes old; otherwise it asks
 * WeatherRequester for fresh data. onSuccess hands the response to WeatherFetchTask, which parses
 * and caches it in the background and then redraws the notification. The address, addressName and
 * weather fields are shared between these steps.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.WeatherRequester;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, RequestCallback {
    /**
     * Latest parse task; a new response cancels it before a replacement starts.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Weather drawn by updateNotification. It is set from the cache in fetchNotificationWeather
     * and replaced in onFetchDone by the parsed result, which is null if parsing failed.
     */
    private WeatherEntity weather;
    /**
     * Address being reported. It is reset to null at the start of each fetch and read by
     * WeatherFetchTask to cache the parsed data under its coordinates.
     */
    private Address address = new Address();
    /**
     * Notification title, copied from the chosen address's formatted address.
     */
    private String addressName;
    private PreferenceHelper preferenceHelper;

    public AlarmService() {
        super("AlarmService");
        preferenceHelper = new PreferenceHelper();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Intents without an HOUR_OF_DAY extra are ignored.
            if (extras != null && extras.containsKey("HOUR_OF_DAY")) {
                int hour = extras.getInt("HOUR_OF_DAY");
                int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
                int currentMinute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
                DebugLog.loge("hour: " + hour);
                DebugLog.loge("currentHour: " + currentHour);
                DebugLog.loge("currentMinutes: " + currentMinute);

                // Guard key made of the day's dd/MM/yyyy string, a space and the unpadded target
                // hour, so each day and hour gets its own key.
                String currentNotificationTime = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

                // Runs only from minute 0 to 5 of the target hour: for hour 7, 07:04 passes but
                // 07:06 and 08:02 do not. The flag is saved before fetching, so a second alarm in
                // the same window is skipped even if the fetch fails.
                if (hour == currentHour && currentMinute <= 5) {
                    if (!SharedPreference.getString(this, "com.mibetec.live.weather.forecast.weather.radar.DAILY_NOTIFICATION_FLAG", "").equals(currentNotificationTime)) {
                        SharedPreference.setString(this, "com.mibetec.live.weather.forecast.weather.radar.DAILY_NOTIFICATION_FLAG", currentNotificationTime);
                        fetchNotificationWeather();
                    }
                }
            }
        }
    }


    /**
     * Builds notification 1100 from the weather field and does nothing when it is null. The
     * Celsius text passes the temperature through WeatherUtils.fahrenheitToCelsius, while the °F
     * text uses the value unchanged.
     */
    private void updateNotification() {

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weather != null) {
            Currently currently = weather.getCurrently();
            int icon;
            String summary = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C (" +
                    WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // Boolean.parseBoolean is false for null or any text other than "true" (ignoring
            // case), so Celsius is the default.
            if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                summary = Math.round(currently.getTemperature()) + "°F (" +
                        WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }
            icon = WeatherUtils.getIconResource(currently.getIcon());


            NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            android.app.Notification notification;
            notification = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressName)
                    .setContentText(summary)
                    .setColor(Color.WHITE)
                    .setSmallIcon(icon)
                    .build();
            // Assigning the field replaces every flag the builder set, leaving only auto-cancel,
            // so a tap dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;


            // The fixed id 1100 makes each update replace the previous one;
            // fetchNotificationWeather cancels the same id when no address is set.
            notifyMgr.notify(1100, notification);
        }
    }

    /**
     * Parses the raw response off the main thread, stamps it with the current time and caches it
     * under the address's "lat,lng" key, the same key fetchNotificationWeather reads. It returns
     * true even when parsing fails.
     */
    private class WeatherFetchTask extends AsyncTask<String, Integer, Boolean> {
        WeatherEntity weatherEntity = null;
        String response;
        Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());

                // Reads the outer address field set before the request; an exception anywhere in
                // the geometry chain or the save is caught, so the parsed weather still reaches
                // the notification.
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());

                    try {
                        String latlong = address.getGeometry().getLocation().getLat() + "," +
                                address.getGeometry().getLocation().getLng();

                        ApplicationModules.getInstants().saveWeatherData(context, latlong, weatherEntity);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchDone(result);
        }

        /**
         * Publishes the parsed weather and redraws; a null parse leaves weather null, so nothing
         * is posted.
         */
        protected void onFetchDone(Boolean result) {
            weather = weatherEntity;
            updateNotification();
        }
    }


    /**
     * Chooses an address, shows cached weather right away, and requests fresh data only when the
     * cache is missing or at least 15 minutes old; fresh data arrives later through onSuccess.
     */
    private void fetchNotificationWeather() {
        boolean isCurrentLocationEnable = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type type = new com.google.gson.reflect.TypeToken<Address>() {
        }.getType();

        // Cleared first so an address from an earlier run is never reused.
        address = null;
        if (isCurrentLocationEnable) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);

        } else {
            // With current location off, the first saved address is used; a null or empty list
            // leaves address null.
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0)
                address = addressList.get(0);
        }

        // With no address there is nothing to report, so any earlier notification is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // An address without geometry or location is skipped, but its notification is not
        // cancelled.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            // This "lat,lng" string is the cache key, the same one WeatherFetchTask saves under.
            String latlong = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            weather = ApplicationModules.getInstants().getWeatherData(this, latlong);
            updateNotification();

            // When the cache is empty the age is measured from time zero, but the null check below
            // rejects that case anyway. For example, data updated 10 minutes ago (600000 ms, under
            // 900000 ms) is reused.
            long dataAge = System.currentTimeMillis() - (weather != null ? weather.getUpdatedTime() : 0L);
            if (weather != null && dataAge < 15 * 60 * 1000) {
                //Data is sufficiently new
                //Use existing data and return

                DebugLog.loge("\nUse data in DB - Data updated: "
                        + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            // Without network, only the cached notification posted above remains.
            if (WeatherUtils.isNetworkAvailable(this)) {
                new WeatherRequester(RequestTag.NOTIFI_WEATHER, this).getWeatherData(lat, lng, 0);
            }
        }

    }


    @Override
    public void onSuccess(RequestTag requestTag, String response, String extra) {
        // Only NOTIFI_WEATHER responses are handled. A pending parse is cancelled, and a cancelled
        // AsyncTask skips onPostExecute, so an older response cannot overwrite a newer one.
        if (requestTag.equals(RequestTag.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(AlarmService.this, response);
            weatherTask.execute("");
        }
    }

    /**
     * Request failures are ignored; any cached notification stays as posted.
     */
    @Override
    public void onError(RequestTag requestTag, int errorCode, String errorMessage) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
