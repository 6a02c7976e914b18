/*
 * Calls updatePressureText on each registered listener in turn; the copy-on-write list lets a
 * listener unregister during the loop without disturbing the iteration.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.listeners.alert;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.ListenerList;

/**
 * Tells its listeners that the pressure unit has changed.
 */
public class AlertListener extends ListenerList<com.mibetec.live.weather.forecast.weather.radar.weather.listener.alert.AlertListener> {
    public void onSettingsChanged() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.alert.AlertListener listener : listeners) {
            listener.updatePressureText();
        }
    }
}
