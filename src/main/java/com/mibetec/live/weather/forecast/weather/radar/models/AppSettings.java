/*
 * Pairs a temperature unit code and a wind speed unit name; the constructor overwrites both
 * defaults.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

public class AppSettings {

    public String temperature = "C";

    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed)
    {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
