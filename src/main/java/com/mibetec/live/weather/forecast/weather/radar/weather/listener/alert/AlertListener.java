package com.mibetec.live.weather.forecast.weather.radar.weather.listener.alert;

/**
 * Told when the pressure unit changes.
 */
public interface AlertListener {
    void updatePressureText();
}
