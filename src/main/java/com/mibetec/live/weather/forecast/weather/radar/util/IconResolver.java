package com.mibetec.live.weather.forecast.weather.radar.util;

import com.mibetec.live.weather.forecast.weather.radar.R;

import java.util.Arrays;

/**
 * Backgrounds by weather condition, for the home page, the widgets and the news card.
 */
public final class IconResolver {
    static final int[] BACKGROUNDS = {R.drawable.bg_clear_day, R.drawable.bg_clear_night, R.drawable.bg_rain,
            R.drawable.bg_snow, R.drawable.bg_sleet, R.drawable.bg_wind, R.drawable.bg_fog, R.drawable.bg_cloudy,
            R.drawable.partly_cloudy_day_widget_bg, R.drawable.bg_partly_cloudy_night};

    /**
     * icon is a forecast icon code; an unknown one gives the partly cloudy background.
     */
    public static int getBackgroundResId(String icon) {
        int i = Arrays.asList(WeatherUtils.ICONS).indexOf(icon);
        return i < 0 ? R.drawable.partly_cloudy_day_widget_bg : BACKGROUNDS[i];
    }
}
