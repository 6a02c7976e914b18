/*
 * Calls onUnitsChanged on each registered listener in turn; the copy-on-write list lets a listener
 * unregister during the loop without disturbing the iteration.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.listeners.touch;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.ListenerList;

/**
 * Tells its listeners that the temperature unit has changed.
 */
public class ItemTouchListener extends ListenerList<com.mibetec.live.weather.forecast.weather.radar.weather.listener.touch.ItemTouchListener> {
    public void onSettingsChanged() {
        for (com.mibetec.live.weather.forecast.weather.radar.weather.listener.touch.ItemTouchListener listener : listeners) {
            listener.onUnitsChanged();
        }
    }
}
