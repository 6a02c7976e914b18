/*
 * Gathers the address list from two stores and caches forecasts as Gson JSON. The static methods
 * combine the current address, read from the default preferences, with the saved places from
 * Preference. The instance methods, reached through the lazily made singleton, keep whole
 * WeatherEntity objects in the private preference file "WEATHER_DATA" and hour lists in
 * "HOURLY_WEATHER_DATA". Hour keys must end in a time in seconds, because
 * clearOldDataOfHourlyWeather parses that tail to drop old entries.
 */
package com.mibetec.live.weather.forecast.weather.radar.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mibetec.live.weather.forecast.weather.radar.models.FamousCity;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's data: the address list, and the forecasts cached by "lat,lng" and the hour lists
 * cached by the day's time in seconds.
 */
public class ApplicationModules {
    public static final boolean IS_NEED_UPDATE_CURRENT = true;
    private static ApplicationModules instance;

    /**
     * Synchronized so that two threads calling it for the first time cannot each build an
     * instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current location first, when that setting is on and it has been found, then the saved
     * places.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        Address current = getCurrentAddress(context);
        // The setting reads as false when it was never stored. An address without geometry is left
        // out because getAddressByID reads its coordinates.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context) && current != null
                && current.getGeometry() != null) {
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            // The flag is set on every read, whatever the stored JSON holds.
            address.isCurrentAddress = true;
        }
        return address;
    }

    public static Address getAddressByID(Context context, String id) {
        // Returns the first address whose location key matches id, checking the current address
        // before the saved ones, or null when none matches.
        for (Address address : getAddressList(context)) {
            if (WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(id)) {
                return address;
            }
        }
        return null;
    }

    private static SharedPreferences cache(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static WeatherEntity read(SharedPreferences cache, String key) {
        try {
            // A missing key gives a null string, which Gson turns into null, and JSON that does
            // not parse is caught, so callers get null in both cases.
            return new Gson().fromJson(cache.getString(key, null), WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public WeatherEntity getWeatherData(Context context, String latLngKey) {
        return read(cache(context, "WEATHER_DATA"), latLngKey);
    }

    public void saveWeatherData(Context context, String latLngKey, WeatherEntity weather) {
        cache(context, "WEATHER_DATA").edit().putString(latLngKey, new Gson().toJson(weather)).apply();
    }

    /**
     * The hour list of a place's day is kept under "lat,lng,time".
     */
    public WeatherEntity getHourlyWeatherData(Context context, String latLngKey, long timeSeconds) {
        // The getter takes the time as a long and the saver as a String, so the string must be the
        // plain decimal seconds for both lookup and cleanup to work.
        return read(cache(context, "HOURLY_WEATHER_DATA"), latLngKey + "," + timeSeconds);
    }

    public void saveHourlyWeatherData(Context context, String latLngKey, String timeSeconds, WeatherEntity weather) {
        cache(context, "HOURLY_WEATHER_DATA").edit().putString(latLngKey + "," + timeSeconds, new Gson().toJson(weather)).apply();
    }

    /**
     * Drops the hour lists of days that began more than a day ago (the time ends the key).
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences cache = cache(context, "HOURLY_WEATHER_DATA");
        SharedPreferences.Editor editor = cache.edit();
        // In seconds: at a current time of 200,000 s the cutoff is 113,600, so a key ending
        // ",100000" is removed and one ending ",150000" is kept.
        long dayAgo = System.currentTimeMillis() / 1000 - 24 * 60 * 60;
        for (String key : cache.getAll().keySet()) {
            // lastIndexOf skips the comma inside the lat,lng part. A tail that is not an integer
            // throws NumberFormatException before apply runs, so no key is removed.
            if (Long.parseLong(key.substring(key.lastIndexOf(',') + 1)) < dayAgo) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public List<FamousCity> getFamousCities(Context context) {
        return (List<FamousCity>) PreferenceHelper.getObjectSPR("KEY_FAMOUS_CITIES",
                new TypeToken<List<FamousCity>>() {
                }.getType(), context);
    }
}
