/*
 * Maps a radar layer id to its title, icons and unit using parallel arrays indexed alike, so
 * TYPES, TITLES, ICONS and ICONS_ACTIVE must keep the same length and order. indexOf turns any id
 * that is not in TYPES into index 0, so lookups for unknown ids fall back to the radar layer
 * instead of failing. getMetricValue reads the user's unit preferences, and getMetricQuery appends
 * the resulting unit to the radar page's address.
 */
package com.mibetec.live.weather.forecast.weather.radar.util.radar;

import android.content.Context;
import android.net.Uri;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.Pressure;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.models.radar.RadarType;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The radar map's layers. A type's id is also the overlay id the radar page knows; an unknown or
 * empty type is the first one.
 */
public final class RadarUtils {
    private static final String[] TYPES = {"radar", "temp", "wind", "clouds", "pressure"};
    private static final int[] TITLES = {R.string.radar_type_radar, R.string.radar_type_temp, R.string.radar_type_wind,
            R.string.radar_type_clouds, R.string.radar_type_pressure};
    private static final int[] ICONS = {R.drawable.ic_radar_radar, R.drawable.ic_radar_temp, R.drawable.ic_radar_wind,
            R.drawable.ic_radar_clouds, R.drawable.ic_radar_pressure};
    private static final int[] ICONS_ACTIVE = {R.drawable.ic_radar_radar_active, R.drawable.ic_radar_temp_active,
            R.drawable.ic_radar_wind_active, R.drawable.ic_radar_clouds_active, R.drawable.ic_radar_pressure_active};
    public static final String defaultRadarType = TYPES[0];

    /**
     * Arrays.asList(...).indexOf returns -1 for null or an unknown id, and max turns that into 0;
     * for example, "rain" gives 0, the radar layer.
     */
    private static int indexOf(String type) {
        return Math.max(0, Arrays.asList(TYPES).indexOf(type));
    }

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            // A new list is built on each call, with the titles read from the context's current
            // resources.
            types.add(new RadarType(context.getString(TITLES[i]), TYPES[i], ICONS[i], ICONS_ACTIVE[i]));
        }
        return types;
    }

    public static String getRadarTitle(Context context, String type) {
        return context.getString(TITLES[indexOf(type)]);
    }

    public static String getOverlayId(String type) {
        return TYPES[indexOf(type)];
    }

    /**
     * The unit the user reads the layer in, or "" for a layer without one (clouds).
     */
    public static String getMetricValue(Context context, String type) {
        // The switch is on getOverlayId rather than on type, so an unknown id lands in the "radar"
        // case, and "clouds" falls through to default.
        switch (getOverlayId(type)) {
            case "radar":
                // valueOf throws IllegalArgumentException when the stored text names no constant,
                // so both the stored values and the defaults "mm", "Kmh" and "mbar" must be enum
                // constant names.
                return WeatherUtils.unitLabel(context, Precipitation.valueOf(SharedPreference.getString(context, "PRECIPITATION_UNIT", "mm")));
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                return WeatherUtils.unitLabel(context, WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", "Kmh")));
            case "pressure":
                return WeatherUtils.unitLabel(context, Pressure.valueOf(SharedPreference.getString(context, "PRESSURE_UNIT", "mbar")));
            default:
                return "";
        }
    }

    /**
     * "&metric=<unit>" for the page's address, or "" for a layer without a unit.
     */
    public static String getMetricQuery(Context context, String type) {
        String metric = getMetricValue(context, type);
        // Uri.encode escapes the unit's symbols so they can't break the query; for example, "°C"
        // becomes "%C2%B0C".
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }
}
