package com.mibetec.live.weather.forecast.weather.radar.util;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.Pressure;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.service.LockScreen;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * The forecast's data as the user reads it: units (the forecast comes in Fahrenheit, mph, inches
 * and mbar), texts, icons and dates; and the settings, widgets and system screens around it.
 */
public final class WeatherUtils {
    /**
     * The forecast's icon codes; the tables of icons and backgrounds follow this order.
     */
    static final String[] ICONS = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog", "cloudy",
            "partly-cloudy-day", "partly-cloudy-night"};
    private static final int[] WEATHER_ICONS = {R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_sleet, R.drawable.ic_weather_wind,
            R.drawable.ic_weather_fog, R.drawable.ic_cloudy_max, R.drawable.ic_weather_partly_cloudy_day,
            R.drawable.ic_weather_partly_cloudy_night};
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
    private static ProgressDialog loadingDialog;

    /**
     * The whole query as one URL-safe token.
     */
    public static String encodeParam(String query) {
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server's answers come plain, so the body is the payload.
     */
    public static String processResponse(String body) {
        return body;
    }

    /**
     * Null when json is null, empty or not a forecast.
     */
    public static WeatherEntity parseWeather(String json) {
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (JsonParseException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The configuration shipped as the raw resource named after key in lower case; "" for a key
     * without one.
     */
    public static String getConfigValue(Context context, String key) {
        int id = context.getResources().getIdentifier(key.toLowerCase(Locale.US), "raw", context.getPackageName());
        if (id == 0) {
            return "";
        }
        InputStream in = context.getResources().openRawResource(id);
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String value = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return value;
    }

    /**
     * The key of a place's cached forecast, e.g. "40.5,-3.25".
     */
    public static String buildLocationKey(double lat, double lng) {
        return lat + "," + lng;
    }

    public static double fahrenheitToCelsius(double f) {
        return (f - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        return mph * 0.44704;
    }

    public static double mphToKnot(double mph) {
        return mph * 0.868976;
    }

    public static double mphToFts(double mph) {
        return mph * 1.466667;
    }

    public static double inchToMm(double inches) {
        return inches * 25.4;
    }

    public static double mbarToMmHg(double mbar) {
        return mbar * 0.750062;
    }

    public static double mbarToInHg(double mbar) {
        return mbar * 0.0295300;
    }

    public static String unitLabel(Context context, WindSpeed unit) {
        int[] labels = {R.string.distance_mi, R.string.distance_km, R.string.distance_ms, R.string.distance_knot,
                R.string.distance_fts};
        return context.getString(labels[unit.ordinal()]);
    }

    public static String unitLabel(Context context, Pressure unit) {
        int[] labels = {R.string.unit_mmHg, R.string.unit_inHg, R.string.unit_hPa, R.string.unit_mbar};
        return context.getString(labels[unit.ordinal()]);
    }

    public static String unitLabel(Context context, Precipitation unit) {
        int[] labels = {R.string.unit_mm, R.string.unit_in};
        return context.getString(labels[unit.ordinal()]);
    }

    /**
     * A speed in mph, rounded, in the user's unit (km/h unless chosen), e.g. "16 km/h".
     */
    public static String formatWindSpeed(Context context, double mph) {
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        double speed;
        switch (unit) {
            case Kmh:
                speed = mphToKmh(mph);
                break;
            case Ms:
                speed = mphToMs(mph);
                break;
            case Knot:
                speed = mphToKnot(mph);
                break;
            case Fts:
                speed = mphToFts(mph);
                break;
            default:
                speed = mph;
        }
        return Math.round(speed) + " " + unitLabel(context, unit);
    }

    public static String formatTemperature(long degrees) {
        return String.valueOf(degrees);
    }

    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static String getTimeFormat(Context context) {
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /**
     * The date pattern the user chose, else the system's.
     */
    public static String getDateFormat(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (!pattern.isEmpty() && !pattern.equals("SYSTEM_DATE_FORMAT")) {
            return pattern;
        }
        pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        return TextUtils.isEmpty(pattern)
                ? ((SimpleDateFormat) DateFormat.getMediumDateFormat(context)).toPattern() : pattern;
    }

    /**
     * Whether the current location is named by its full address rather than "area, country".
     */
    public static boolean isShowFullAddress(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_SHOW_FULL_ADDRESS", context);
    }

    public static String getWindDirection(double bearing, Context context) {
        return context.getResources().getStringArray(R.array.wind_directions)[(int) Math.round(bearing / 45) % 8];
    }

    /**
     * Low below 3, Moderate below 6, High below 8, Very high below 11, else Extreme.
     */
    public static String getUvIndexLevel(Context context, double uvIndex) {
        int uv = (int) uvIndex;
        int level = uv < 3 ? 0 : uv < 6 ? 1 : uv < 8 ? 2 : uv < 11 ? 3 : 4;
        return context.getResources().getStringArray(R.array.uv_levels)[level];
    }

    /**
     * E.g. "6 (High)".
     */
    public static String formatUvIndex(Context context, double uvIndex) {
        return (int) uvIndex + " (" + getUvIndexLevel(context, uvIndex) + ")";
    }

    /**
     * phase runs from 0 (new moon) over 0.5 (full) to 1; one of eight phases.
     */
    private static int moonPhaseIndex(double phase) {
        return (int) Math.round(phase * 8) % 8;
    }

    public static String getMoonPhaseName(double phase, Context context) {
        return context.getResources().getStringArray(R.array.moon_phases)[moonPhaseIndex(phase)];
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[moonPhaseIndex(phase)];
    }

    /**
     * The summary in the app's language: the string "summary_<words>" when there is one, e.g.
     * summary_rain for "rain", else the summary as it came.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        int id = context.getResources().getIdentifier("summary_" + summary.toLowerCase(Locale.US).replaceAll("[^a-z]+", "_"),
                "string", context.getPackageName());
        return id == 0 ? summary : context.getString(id);
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        return translateSummary(precipType, context);
    }

    public static boolean isNoPrecipitation(Context context, String precipType) {
        return TextUtils.isEmpty(precipType);
    }

    public static int getIconResource(String icon) {
        int i = Arrays.asList(ICONS).indexOf(icon);
        return i < 0 ? R.drawable.ic_cloudy_max : WEATHER_ICONS[i];
    }

    /**
     * A summary with "Humid" in it shows the humidity icon.
     */
    public static int getWeatherIcon(String summary, String icon) {
        return summary.contains("Humid") ? R.drawable.humidity : getIconResource(icon);
    }

    public static int getPrecipIcon(String precipType) {
        return "snow".equals(precipType) || "sleet".equals(precipType)
                ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    /**
     * One of the condition backgrounds, at random.
     */
    public static int getBackgroundRes() {
        return IconResolver.BACKGROUNDS[new Random().nextInt(IconResolver.BACKGROUNDS.length)];
    }

    public static String formatDayInZone(long millis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /**
     * A forecast day (time in seconds) at the place, e.g. "Tue 05/05/2020".
     */
    public static String formatDay(long timeSeconds, String timeZoneId, Context context) {
        return formatDayInZone(timeSeconds * 1000, timeZoneId, "EEE") + " "
                + DateFormatter.formatDateInZone(context, timeSeconds * 1000, timeZoneId);
    }

    /**
     * The same on the device's clock.
     */
    public static String formatDayDate(Context context, long millis) {
        return formatDay(millis / 1000, TimeZone.getDefault().getID(), context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isLocationProviderAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Granted at install below Android 6.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void rateApp(Context context) {
        AppIntents.openStore(context, context.getPackageName());
    }

    public static void showWelcome(Context context) {
        Toast.makeText(context, R.string.lbl_welcome, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the lock screen overlay.
     */
    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static boolean isEllipsized(TextView view) {
        Layout layout = view.getLayout();
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * Makes view at least the given percentages of the screen; -1 leaves that side as it is.
     */
    public static void resizeDialogView(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (widthPercent > 0) {
            view.setMinimumWidth(metrics.widthPixels * widthPercent / 100);
        }
        if (heightPercent > 0) {
            view.setMinimumHeight(metrics.heightPixels * heightPercent / 100);
        }
    }

    /**
     * A progress dialog, not shown yet.
     */
    public static MaterialDialog createMaterialDialog(Context context) {
        return new MaterialDialog.Builder(context).content(R.string.alert_loading_data).progress(true, 0).build();
    }

    /**
     * One loading dialog for the whole app; a new one replaces the one shown.
     */
    public static void showLoading(Context context, String message) {
        hideLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public static void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            // The window it belonged to is gone already.
            DebugLog.loge(e);
        }
        loadingDialog = null;
    }

    /**
     * Redraws every placed widget of every provider of the app.
     */
    public static void updateWidgets(Context context) {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(update, 0)) {
            try {
                new WidgetController().notifyWidgetUpdate(context, Class.forName(info.activityInfo.name));
            } catch (ClassNotFoundException e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Makes the widget's hourly and daily lists load their rows again.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }
}
