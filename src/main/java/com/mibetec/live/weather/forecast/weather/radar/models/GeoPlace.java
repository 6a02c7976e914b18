/*
 * Serializable place that keeps latitude and longitude as strings defaulting to "0", plus full and
 * short address names.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String latitude = "0";
    public String longitude = "0";

    public String full_address_name = "";
    public String short_address_name = "";

    public GeoPlace()
    {

    }
}
