/*
 * Screen contract for the radar presenter: receives address name, unit settings and, through
 * RadarTypeListener, chosen radar types.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar;

import com.mibetec.live.weather.forecast.weather.radar.base.MvpView;
import com.mibetec.live.weather.forecast.weather.radar.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {

    void showAddressName(String addressName);

    void showSettings(AppSettings settings);
}
