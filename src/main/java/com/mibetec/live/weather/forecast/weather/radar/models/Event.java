/*
 * Single-constant enum naming a change in weather news status.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

public enum Event {
   WEATHER_NEWS_STATUS_CHANGED
}
