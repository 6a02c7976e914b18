package com.mibetec.live.weather.forecast.weather.radar.models.Location;

import java.io.Serializable;

/**
 * The geocoder's {lat, lng}. The values are kept as given, since the weather cache key is built
 * from their text.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
