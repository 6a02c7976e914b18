/*
 * Callback for an item's checked change, with view, position and value.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

import android.view.View;

public interface OnItemStateListener {

    public void onItemChecked(View view, int position, boolean value);
}
