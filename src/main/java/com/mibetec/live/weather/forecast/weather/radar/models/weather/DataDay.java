/*
 * Carries one forecast day, filled by Gson by field name. WeatherListAdapter shows its time, icon,
 * minimum and maximum temperatures and rain chance, and passes the day with its moon phase to the
 * day dialog.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast. moonPhase (0 new, 0.5 full) and precipProbability are read as text.
 */
public class DataDay implements Serializable {
    /**
     * Seconds since the epoch, formatted with the forecast's time zone.
     */
    private long time;
    private String summary = "";
    private String icon = "";
    /**
     * Sunrise and sunset are seconds since the epoch, like time.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Stays "0" when the JSON has no moonPhase, because Gson leaves the initializer's value in
     * place.
     */
    private String moonPhase = "0";
    private double precipIntensity;
    /**
     * Text like "0.35"; absent or non-numeric text shows as "0%" in the list.
     */
    private String precipProbability;
    private String precipType;
    /**
     * Fahrenheit; the list rounds the minimum and maximum and converts them unless Fahrenheit is
     * chosen.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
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

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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

    public double getOzone() {
        return ozone;
    }
}
