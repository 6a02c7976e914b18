package com.mibetec.live.weather.forecast.weather.radar.weather.listener.touch;

/**
 * Told when the temperature unit changes.
 */
public interface ItemTouchListener {
    void onUnitsChanged();
}
