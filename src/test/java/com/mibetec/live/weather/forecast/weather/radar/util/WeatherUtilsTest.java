/*
 * Checks the unit conversions and wind-speed formatting in WeatherUtils against known values. It
 * also checks the date formatters at one fixed instant while the device zone is New York. Both
 * tests go through shared preferences, and restoreZone puts back the default zone after each test.
 */
package com.mibetec.live.weather.forecast.weather.radar.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The forecast comes in Fahrenheit, mph, inches and mbar, with times in seconds and the place's offset. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void forecastUnitsShowInTheUsersUnits() {
        // 212 °F is water's boiling point and -40 is where both scales meet; 1013.25 mbar, one
        // standard atmosphere, is 760 mmHg and 29.92 inHg.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        assertEquals(760, WeatherUtils.mbarToMmHg(1013.25), 0.1);
        assertEquals(29.92, WeatherUtils.mbarToInHg(1013.25), 0.01);

        // With no unit saved, 10 mph shows in km/h: 10 × 1.609 is 16.09, shown as 16.
        assertEquals("16 " + context.getString(R.string.distance_km), WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        // 10 mph is 4.47 m/s, shown as 4.
        assertEquals("4 " + context.getString(R.string.distance_ms), WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
        // 10 mph is 14.67 ft/s, shown as 15, so the value is rounded rather than cut.
        assertEquals("15 " + context.getString(R.string.distance_fts), WeatherUtils.formatWindSpeed(context, 10));
        assertEquals(context.getString(R.string.distance_knot), WindSpeed.getList(context).get(WindSpeed.Knot.ordinal()));
    }

    @Test
    public void timesAndDaysShowAtThePlaceWhateverTheDevicesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
        // 12:00 UTC on 5 May 2020, in seconds; the formatters take milliseconds, hence the × 1000
        // below.
        long mayFifthNoonUtc = 1588680000L;
        // UTC+7 in milliseconds: 25,200,000.
        int hanoiOffset = 7 * 60 * 60 * 1000;

        // Noon UTC plus 7 hours is 19:00 in Hanoi, while the device's New York clock reads 08:00.
        assertEquals("19:00", DateFormatter.formatDate(mayFifthNoonUtc * 1000, hanoiOffset, "HH:mm"));
        assertEquals("07:00 PM", DateFormatter.formatDate(mayFifthNoonUtc * 1000, hanoiOffset, "hh:mm a"));
        assertEquals("05/05/2020", DateFormatter.formatDate(mayFifthNoonUtc * 1000, hanoiOffset, context));
        // Twelve hours on it is 20:00 on the 5th in New York but the morning of the 6th in Hanoi.
        assertEquals("Wed 06/05/2020", WeatherUtils.formatDay(mayFifthNoonUtc + 12 * 3600, "Asia/Ho_Chi_Minh", context));
        // formatDayDate takes no zone, and for 00:00 UTC on the 6th it gives Tuesday the 5th,
        // which is the device's New York date.
        assertEquals("Tue 05/05/2020", WeatherUtils.formatDayDate(context, (mayFifthNoonUtc + 12 * 3600) * 1000));
    }
}
