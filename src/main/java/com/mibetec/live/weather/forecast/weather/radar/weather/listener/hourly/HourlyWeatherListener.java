package com.mibetec.live.weather.forecast.weather.radar.weather.listener.hourly;

/**
 * Told when the wind speed unit changes.
 */
public interface HourlyWeatherListener {
    void refreshWind();
}
