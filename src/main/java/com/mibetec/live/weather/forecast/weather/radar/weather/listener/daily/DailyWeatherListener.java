package com.mibetec.live.weather.forecast.weather.radar.weather.listener.daily;

/**
 * Told when the precipitation unit changes.
 */
public interface DailyWeatherListener {
    void updatePrecipitationText();
}
