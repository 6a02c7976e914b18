/*
 * Carries the current conditions. Gson fills the fields by name, so renaming a field stops it from
 * being read from answers and from the cached JSON.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.weather;

import java.io.Serializable;

/**
 * The conditions now. precipProbability is read as text; precipType is absent when nothing falls.
 */
public class Currently implements Serializable {
    /**
     * Seconds since the epoch; WeatherListAdapter multiplies an hour's time by 1000 before
     * formatting it.
     */
    private long time;
    private String summary = "";
    private String icon = "";
    private double precipIntensity;
    /**
     * Text like "0.35"; null when absent, which the hour list shows as "0%".
     */
    private String precipProbability;
    private String precipType;
    /**
     * Fahrenheit, as the forecast's US units give it.
     */
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }
}
