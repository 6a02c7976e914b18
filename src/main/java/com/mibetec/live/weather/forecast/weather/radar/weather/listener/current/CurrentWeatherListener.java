package com.mibetec.live.weather.forecast.weather.radar.weather.listener.current;

/**
 * Told when the background image is switched on or off.
 */
public interface CurrentWeatherListener {
    void updateBackground();
}
