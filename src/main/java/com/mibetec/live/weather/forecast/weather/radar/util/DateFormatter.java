package com.mibetec.live.weather.forecast.weather.radar.util;

import android.content.Context;

import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times at a place: the offset (ms east of UTC) is added to the time, which is then
 * formatted as UTC, so the device's own zone plays no part.
 */
public final class DateFormatter {

    public static String formatDate(long millis, int offsetMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + offsetMillis));
    }

    public static String formatCurrentTime(int offsetMillis, String pattern) {
        return formatDate(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * In the user's date pattern.
     */
    public static String formatDate(long millis, int offsetMillis, Context context) {
        return formatDate(millis, offsetMillis, WeatherUtils.getDateFormat(context));
    }

    /**
     * Weekday and date now at the place, e.g. "Tue 05/05/2020".
     */
    public static String formatCurrentDate(Context context, int offsetMillis) {
        long now = System.currentTimeMillis();
        return formatDate(now, offsetMillis, "EEE") + " " + formatDate(now, offsetMillis, context);
    }

    /**
     * Today in the user's date pattern, on the device's clock.
     */
    public static String formatCurrentDate(Context context) {
        return UtilsLib.getDateTime(System.currentTimeMillis(), WeatherUtils.getDateFormat(context));
    }

    public static String formatCurrentDateWithPattern(Context context, String pattern) {
        return UtilsLib.getDateTime(System.currentTimeMillis(), pattern);
    }

    /**
     * In the user's date pattern, in the zone with that id.
     */
    public static String formatDateInZone(Context context, long millis, String timeZoneId) {
        return WeatherUtils.formatDayInZone(millis, timeZoneId, WeatherUtils.getDateFormat(context));
    }
}
