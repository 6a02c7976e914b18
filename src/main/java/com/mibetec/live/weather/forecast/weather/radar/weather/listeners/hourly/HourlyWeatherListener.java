/*
 * Calls refreshWind on each registered listener in turn; the copy-on-write list lets a listener
 * unregister during the loop without disturbing the iteration.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.listeners.hourly;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.ListenerList;

/**
 * Tells its listeners that the wind speed unit has changed.
 */
public class HourlyWeatherListener extends ListenerList<com.mibetec.live.weather.forecast.weather.radar.weather.listener.hourly.HourlyWeatherListener> {
    public void onSettingsChanged() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.hourly.HourlyWeatherListener listener : listeners) {
            listener.refreshWind();
        }
    }
}
