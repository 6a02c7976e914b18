package com.mibetec.live.weather.forecast.weather.radar.models.weather;

/**
 * One hour of the forecast: the fields of the current conditions, plus ozone.
 */
public class DataHour extends Currently {
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
