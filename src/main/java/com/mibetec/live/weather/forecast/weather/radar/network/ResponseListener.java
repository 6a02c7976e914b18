/*
 * Called once per network request with a success flag and the raw response.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

public interface ResponseListener {
    void onResult(boolean success, Object response);
}
