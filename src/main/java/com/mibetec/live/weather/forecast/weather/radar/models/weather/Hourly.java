/*
 * Holds the hourly block's data array; an absent array leaves the empty list.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Hourly implements Serializable {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
