/*
 * Serializable set of display flags for 12-hour time, Fahrenheit, lock screen, and daily and
 * ongoing notifications; all start false.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

import java.io.Serializable;

public class Settings implements Serializable {

    public boolean isTimeFormat12 = false;

    public boolean isTemperatureF = false;

    public boolean isLockScreen = false;

    public boolean isDailyNotification = false;

    public boolean isOngoingNotification = false;

    public Settings()
    {

    }
}
