/*
 * Holds a minimum and maximum temperature as whole numbers, both set by the constructor.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.radar;

public class RadarModel {

    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }

}
