/*
 * Marker interface for frame views that adds no members to BaseActivityView.
 */
package com.mibetec.live.weather.forecast.weather.radar.base;

public interface BaseFrameView extends BaseActivityView {
}
