/*
 * Marker interface for activity views that adds nothing to MvpView.
 */
package com.mibetec.live.weather.forecast.weather.radar.base;

public interface BaseActivityView extends MvpView {
}
