/*
 * Serializable wrapper around a list of AddressLocation results, read and replaced through a
 * getter and setter; the list starts null.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
