/*
 * onHandleIntent runs on IntentService's worker thread. It picks the first address, posts the
 * cached temperature through showNotification, then asks WeatherRequester for a fresh forecast.
 * onSuccess saves that forecast and posts again under the same id, replacing the earlier notice.
 * address and latLng are fields because the request callbacks read them.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.WeatherRequester;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.util.List;

/**
 * Posts the ongoing status-bar notification (id 1101) with the current temperature of the first
 * address (the current location when that is on). Started every 30 minutes by an alarm and after
 * each unit change, so the units are read on every run. Cached weather is shown at once, and a
 * fresh forecast is requested when the cache is 15 minutes old or more.
 */
public class NotificationService extends IntentService implements RequestCallback {
    /**
     * AlarmScheduler.cancelOngoingNotification removes the notice by this same id.
     */
    public static final int NOTIFICATION_ID = 1101;
    private Address address;
    private String latLng;

    public NotificationService() {
        // The name is given to the IntentService worker thread.
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Address> addresses = ApplicationModules.getAddressList(this);
        Location location = null;
        // A first address without geometry leaves location null, which leads to the cancel below.
        if (!addresses.isEmpty() && addresses.get(0).getGeometry() != null) {
            address = addresses.get(0);
            location = address.getGeometry().getLocation();
        }
        // With the setting off or no location, any posted notice is removed; the half-hour alarm
        // keeps firing and posts it again once both hold.
        if (!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this) || location == null) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return;
        }
        latLng = location.getLat() + "," + location.getLng();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(this, latLng);
        // The cache is shown first so the notice need not wait on the network; with no cache yet
        // (null) nothing is posted.
        showNotification(weather);
        // The requester answers onError at once while the given update time is under 15 minutes old.
        new WeatherRequester(RequestTag.NOTIFI_TEMP_WEATHER, this).getWeatherData(location.getLat(), location.getLng(), weather == null ? 0 : weather.getUpdatedTime());
    }

    /**
     * Temperatures arrive in Fahrenheit, since Celsius is computed from them by default. The
     * rounded Fahrenheit value replaces it when the unit setting parses as true; e.g. 71.6 gives
     * "72°F".
     */
    private void showNotification(WeatherEntity weather) {
        if (weather == null) {
            return;
        }
        Currently currently = weather.getCurrently();
        String temperature = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C";
        // parseBoolean gives false for null or anything but "true" ignoring case, so a missing
        // setting means Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
            temperature = Math.round(currently.getTemperature()) + "°F";
        }
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an already running MainActivity forward and closes the activities above
        // it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across posts;
        // setOngoing keeps the user from swiping the notice away.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(temperature + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")")
                .setContentText(address.getFormatted_address())
                .setSmallIcon(WeatherUtils.getIconResource(currently.getIcon()))
                .setOngoing(true)
                .build();
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onSuccess(RequestTag requestTag, String response, String extra) {
        // Stamping the receive time lets alarm runs within the next 15 minutes reuse this cache.
        WeatherEntity weather = WeatherUtils.parseWeather(response);
        if (weather != null) {
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(address.getFormatted_address());
            ApplicationModules.getInstants().saveWeatherData(this, latLng, weather);
            showNotification(weather);
        }
    }

    /**
     * On error the cached notice, if any, stays posted.
     */
    @Override
    public void onError(RequestTag requestTag, int errorCode, String errorMessage) {
    }
}
