/*
 * Calls updatePrecipitationText on each registered listener in turn; the copy-on-write list lets a
 * listener unregister during the loop without disturbing the iteration.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.listeners.daily;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.ListenerList;

/**
 * Tells its listeners that the precipitation unit has changed.
 */
public class DailyWeatherListener extends ListenerList<com.mibetec.live.weather.forecast.weather.radar.weather.listener.daily.DailyWeatherListener> {
    public void onSettingsChanged() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.daily.DailyWeatherListener listener : listeners) {
            listener.updatePrecipitationText();
        }
    }
}
