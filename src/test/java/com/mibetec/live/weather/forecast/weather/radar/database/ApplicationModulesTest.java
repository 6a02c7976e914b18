/*
 * Exercises the stored-data helpers against Robolectric's application context. It covers the saved
 * address list and where the current place goes in it, and forecasts saved under a place key and
 * read back through the widget code. It also covers hour lists dropped by age and preferences read
 * as a different type than the one they were written as. No server is started; forecasts are
 * parsed from inline JSON.
 */
package com.mibetec.live.weather.forecast.weather.radar.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModulesTest {
    private final Context context = RuntimeEnvironment.getApplication();


    @Test
    public void addressListPutsTheCurrentPlaceFirstAndForecastsAreFoundByTheirPlacesKey() {
        Preference.addAddress(context, AppHost.place("Paris", 48.8566, 2.3522));
        Preference.addAddress(context, AppHost.place("Hanoi", 21.0285, 105.8542));
        PreferenceHelper.saveObjectSPR(AppHost.place("New York", 40.7128, -74.006), "KEY_OBJECT_ADDRESS", context);
        // While KEY_CURRENT_LOCATION is unset, the current place saved under KEY_OBJECT_ADDRESS is
        // left out, so only Paris and Hanoi count.
        assertEquals(2, ApplicationModules.getAddressList(context).size());

        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        // With the flag on, the current place is put first and marked, giving New York, Paris,
        // Hanoi.
        List<Address> addresses = ApplicationModules.getAddressList(context);
        assertEquals("New York", addresses.get(0).getFormatted_address());
        assertTrue(addresses.get(0).isCurrentAddress);
        assertEquals("Hanoi", addresses.get(2).getFormatted_address());

        // A widget on the second place finds the forecast the home screen saved under its hand-built key.
        WeatherEntity paris = WeatherUtils.parseWeather("{\"timezone\":\"Europe/Paris\",\"offset\":2,"
                + "\"currently\":{\"time\":1588680000,\"summary\":\"Clear\",\"temperature\":68.5},"
                + "\"hourly\":{\"data\":[{\"time\":1588680000}]},\"daily\":{\"data\":[{\"moonPhase\":0.5}]}}");
        // The key is built by string concatenation as "48.8566,2.3522", and the widget lookup must
        // reach exactly that key.
        ApplicationModules.getInstants().saveWeatherData(context, 48.8566 + "," + 2.3522, paris);
        WidgetController widget = new WidgetController();
        assertEquals("Paris", widget.resolveAddress(context, 1, 7).getFormatted_address());
        // The key stored for widget 7 after resolveAddress is the same key the forecast was saved
        // under, since loadWeather finds it and getAddressByID maps it back to Paris.
        String key = WidgetPreferences.getAddressId(context, 7);
        WeatherEntity cached = widget.loadWeather(context, key);
        assertEquals(68.5, cached.getCurrently().getTemperature(), 1e-9);
        // The moon phase parsed from 0.5 comes back as the string "0.5".
        assertEquals("0.5", cached.getDaily().getData().get(0).getMoonPhase());
        assertEquals("Paris", ApplicationModules.getAddressByID(context, key).getFormatted_address());
        // Hanoi never had a forecast saved, so loading by its built key gives null.
        assertNull(widget.loadWeather(context, WeatherUtils.buildLocationKey(21.0285, 105.8542)));

        // Index 0 counts in the stored list, which has no current place, so it removes Paris and
        // leaves Hanoi first.
        Preference.removeDataBase(context, 0);
        assertEquals("Hanoi", Preference.getAddressList(context).get(0).getFormatted_address());
    }

    @Test
    public void anHourListIsKeptUntilItsDayIsOverADayAgo() {
        // Hour lists are keyed by epoch seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        WeatherEntity day = WeatherUtils.parseWeather("{\"timezone\":\"UTC\",\"hourly\":{\"data\":[]}}");
        ApplicationModules.getInstants().saveHourlyWeatherData(context, "1.5,-2.5", String.valueOf(now - 3600), day);
        ApplicationModules.getInstants().saveHourlyWeatherData(context, "1.5,-2.5", String.valueOf(now - 2 * 86400), day);
        // The list from one hour ago stays; the one from two days ago (now - 172800) is removed.
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(context);
        assertEquals("UTC", ApplicationModules.getInstants().getHourlyWeatherData(context, "1.5,-2.5", now - 3600).getTimezone());
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(context, "1.5,-2.5", now - 2 * 86400));
    }

    @Test
    public void settingsWrittenAsOneTypeAreReadAsAnother() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // A boolean written with saveBooleanSPR reads back as the string "true", and the reverse
        // also holds.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", context));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        assertTrue(WeatherUtils.isFahrenheit(context));

        // An unset key reads as null, which counts as 24-hour time. The boolean getter returns the
        // default it is given, and the radar type falls back to "".
        assertNull(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        assertFalse(WeatherUtils.is12HourFormat(context));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", context, true));
        assertEquals("", PreferenceHelper.getRadarType(context));
    }
}
