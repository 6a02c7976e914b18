/*
 * Callback for a click on a list item, with its view and position.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View view , int position);
}
