/*
 * Callback that reports an outcome as an error flag and a message.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

public interface OnResultListener {
    void onResult(boolean isError, String message);
}
