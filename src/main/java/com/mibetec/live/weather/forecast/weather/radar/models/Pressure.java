/*
 * Enum of pressure units, each carrying its symbol string. getList turns every constant into a
 * localized label through WeatherUtils.unitLabel.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum for symbolize units of pressure
 */
public enum Pressure {

    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue()
    {
        return this.value;
    }

    Pressure(String value) {
        this.value = value;
    }

    /**
     * Builds a new list on each call in declaration order (mmHg, inHg, hPa, mbar), so index i
     * matches values()[i].
     */
    public static List<String> getList(Context context)
    {
        List<String> result = new ArrayList<>();

        for (Pressure item : Pressure.values()) {
            result.add(WeatherUtils.unitLabel(context, item));
        }

        return result;
    }
}
