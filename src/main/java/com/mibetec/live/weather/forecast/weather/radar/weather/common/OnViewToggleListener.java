/*
 * Callback reporting that a view was toggled, and whether it is now on.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

import android.view.View;

public interface OnViewToggleListener {

    public void onViewToggled(View toggleView, boolean isOn);

}
