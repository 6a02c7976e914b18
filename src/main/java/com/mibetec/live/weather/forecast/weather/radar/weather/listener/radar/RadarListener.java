package com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar;

/**
 * Told when the time format or the date format changes, and at every minute tick.
 */
public interface RadarListener {
    void updateSunTimes();

    void updateDateText();

    void updateTimeText();
}
