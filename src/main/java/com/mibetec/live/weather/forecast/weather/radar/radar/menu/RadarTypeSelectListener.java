/*
 * Called by a radar type row when tapped, with that row's type.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar.menu;

import com.mibetec.live.weather.forecast.weather.radar.models.radar.RadarType;

public interface RadarTypeSelectListener {
    void onRadarTypeSelected(RadarType radarType);
}
