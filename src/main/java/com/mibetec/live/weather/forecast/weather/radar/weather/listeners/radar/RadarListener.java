/*
 * Each of the three methods walks the registered listeners and calls one method on each:
 * onTimeFormatChanged calls updateSunTimes, onSettingsChanged calls updateDateText and onTimeTick
 * calls updateTimeText. Each loop runs over a snapshot of the copy-on-write list, so a listener
 * may add or remove itself mid-loop.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.listeners.radar;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.ListenerList;

/**
 * Tells its listeners that the time format or the date format has changed, or that a minute has
 * passed.
 */
public class RadarListener extends ListenerList<com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar.RadarListener> {
    public void onTimeFormatChanged() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar.RadarListener listener : listeners) {
            listener.updateSunTimes();
        }
    }

    public void onSettingsChanged() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar.RadarListener listener : listeners) {
            listener.updateDateText();
        }
    }

    public void onTimeTick() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar.RadarListener listener : listeners) {
            listener.updateTimeText();
        }
    }
}
