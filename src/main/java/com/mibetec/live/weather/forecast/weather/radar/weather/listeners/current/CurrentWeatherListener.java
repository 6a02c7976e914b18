package com.mibetec.live.weather.forecast.weather.radar.weather.listeners.current;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.ListenerList;

/**
 * Tells its listeners that the background image was switched on or off.
 */
public class CurrentWeatherListener extends ListenerList<com.mibetec.live.weather.forecast.weather.radar.weather.listener.current.CurrentWeatherListener> {
    public void update() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.current.CurrentWeatherListener listener : listeners) {
            listener.updateBackground();
        }
    }
}
