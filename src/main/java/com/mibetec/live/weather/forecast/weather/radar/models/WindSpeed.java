/*
 * Enum of wind speed units whose values equal their constant names, so toString and getValue give
 * the same text, as AppSettings relies on.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum for symbolize units of wind speed
 */
public enum WindSpeed {

    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue()
    {
        return this.value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Builds a new list of localized labels on each call in declaration order, so index i matches
     * values()[i].
     */
    public static List<String> getList(Context context)
    {
        List<String> result = new ArrayList<>();

        for (WindSpeed item : WindSpeed.values()) {
            result.add(WeatherUtils.unitLabel(context, item));
        }

        return result;
    }
}
