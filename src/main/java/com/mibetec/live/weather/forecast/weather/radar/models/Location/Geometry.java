package com.mibetec.live.weather.forecast.weather.radar.models.Location;

import java.io.Serializable;

/**
 * The geocoder's geometry object; only its location is read.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
