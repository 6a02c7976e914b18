package com.mibetec.live.weather.forecast.weather.radar.base;

/**
 * Top interface for MvpView classes on MVP pattern
 */
public interface MvpView {
}
