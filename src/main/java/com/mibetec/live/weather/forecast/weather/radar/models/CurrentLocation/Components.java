/*
 * Holds an address component's long and short names and its list of types, which starts empty.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types;

    public Components() {
        types = new ArrayList<>();
    }
}
