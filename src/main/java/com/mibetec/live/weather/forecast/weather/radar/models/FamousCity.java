/*
 * Serializable city record with display and search names, city and country names, coordinates
 * defaulting to 0, and a selected flag.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

import java.io.Serializable;

public class FamousCity implements Serializable{
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;

    public FamousCity()
    {

    }
}
