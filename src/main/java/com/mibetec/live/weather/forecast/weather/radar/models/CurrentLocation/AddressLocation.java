/*
 * Holds one geocoder result's address components and formatted address; the formatted address
 * stays empty when the JSON has none.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of the geocoder's results.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address = "";

    public String getFormatted_address() {
        return formatted_address;
    }
}
