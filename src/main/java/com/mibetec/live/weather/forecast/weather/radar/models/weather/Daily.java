/*
 * Holds the daily block's data array; an absent array leaves the empty list.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Daily implements Serializable {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
