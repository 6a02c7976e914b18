/*
 * Describes one radar type entry: a title, a type key, and two int icon ids for the normal and
 * active states.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.radar;

public class RadarType {

    public String title = "";

    public String type = "";

    public int icon = 0;

    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
