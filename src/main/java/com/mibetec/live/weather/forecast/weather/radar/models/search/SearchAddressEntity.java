/*
 * Serializable search hit with address and country names, and latitude and longitude defaulting to
 * 0.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable{

    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;


    public SearchAddressEntity()
    {

    }

}
