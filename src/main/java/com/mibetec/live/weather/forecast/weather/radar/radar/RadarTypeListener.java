/*
 * Receives a radar type that the drop-down menu has accepted as chosen.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar;

import com.mibetec.live.weather.forecast.weather.radar.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
