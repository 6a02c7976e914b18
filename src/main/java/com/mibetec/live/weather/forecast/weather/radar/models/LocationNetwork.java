package com.mibetec.live.weather.forecast.weather.radar.models;

import java.io.Serializable;

/**
 * The IP lookup's answer: the country and city of the caller's address and their coordinates.
 */
public class LocationNetwork implements Serializable {
    public String country_code = "";
    private String country = "";
    private String city = "";
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
