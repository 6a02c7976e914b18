/*
 * Result sink for the requesters: onSuccess carries the body and an extra string, and onError
 * carries a code and a message.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

public interface RequestCallback {
    void onSuccess(RequestTag requestTag, String response, String extra);

    void onError(RequestTag requestTag, int errorCode, String errorMessage);
}
