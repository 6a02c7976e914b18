/*
 * Finds the device location by IP in two steps: with no stored key, fetchApiKey requests one,
 * saves it and calls detectLocation again; otherwise detectLocation sends the lookup with the key.
 * Each step posts a 10-second timeout runnable on one Handler, and every response removes both
 * runnables, so a timeout reports an error only when its flag shows the request is still open. All
 * outcomes reach the RequestCallback with the CURRENT_LOCATION_IP tag and error code -101. The
 * Handler is made in the constructor, so the constructing thread needs a Looper.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

import android.content.Context;
import android.os.Handler;

import com.mibetec.live.weather.forecast.weather.radar.BaseApplication;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationRequester {
    /**
     * Set when the key fetch starts and never cleared here, so a later empty key goes to the
     * lookup with an empty key instead of fetching again.
     */
    private boolean keyRequested = false;
    private RequestCallback callback;
    private RequestTag requestTag = RequestTag.CURRENT_LOCATION_IP;
    /**
     * Shared by all instances; both timeouts use it.
     */
    private static int timeoutMs = 10000;
    private Handler handler;

    public LocationRequester(RequestCallback callback) {
        this.callback = callback;
        handler = new Handler();
    }

    private volatile boolean loading = false;
    /**
     * keyReady and networkDone start true, so a timeout task that runs before its request is sent
     * does nothing.
     */
    private volatile boolean keyReady = true;
    private volatile boolean networkDone = true;


    public void detectLocation(final Context context) {
        if (context == null)
            return;

        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // Without a stored key, fetch one first (only once)
        if (apiKey.isEmpty() && !keyRequested) {
            fetchApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");
            // Cleared before sending so networkTimeoutTask can see that the lookup is still
            // pending.
            networkDone = false;
            loading = true;
            new NetworkClient().requestWithContext(context, UrlBuilder.buildIpFindUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResponseListener() {
                @Override
                public void onResult(boolean success, Object response) {
                    loading = false;
                    networkDone = true;
                    handler.removeCallbacks(networkTimeoutTask);
                    handler.removeCallbacks(keyTimeoutTask);
                    // A successful request still needs "country_code" in the body; any other body
                    // is reported as an error.
                    if (success && String.valueOf(response).contains("country_code")) {
                        callback.onSuccess(requestTag, String.valueOf(response), "");
                    } else {
                        if (callback != null)
                            callback.onError(requestTag, -101, "Detect current location failed. 3");
                    }
                }
            });

            try {
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                // Both tasks are removed before posting, so only this request's timeout is
                // pending; exceptions from the handler are ignored.
                handler.postDelayed(networkTimeoutTask, timeoutMs);
            } catch (Exception e) {
            }
        }
    }

    private void fetchApiKey(final Context context) {
        keyRequested = true;
        keyReady = false;
        loading = true;
        String url = UrlBuilder.buildIpLookupUrl();
        new NetworkClient().requestString(url, "REQUEST_TAG_GET_KEY", true, new ResponseListener() {
            @Override
            public void onResult(boolean success, Object response) {
                keyReady = true;
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.loge("apiKey received");
                    // A body that is empty or contains "com.android.volley" or "Exception" is
                    // treated as error text, not as a key.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (callback != null) {
                            loading = false;
                            callback.onError(requestTag, -101, "Detect current location failed 1.");
                        }
                    } else {
                        // The key is written only if it differs from the stored one, and
                        // detectLocation then runs again; because keyRequested is now true, that
                        // call goes straight to the lookup.
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context)))
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        detectLocation(context);
                    }
                } else {
                    loading = false;
                    if (callback != null)
                        callback.onError(requestTag, -101, "Detect current location failed 2.");
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(keyTimeoutTask, timeoutMs);
        } catch (Exception e) {
        }
    }

    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!networkDone) {
                DebugLog.loge("Cancel get location from network");
                // Cancels queued requests with the lookup tag, then reports the timeout as an
                // error.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (callback != null) {
                    callback.onError(requestTag, -101, "Detect current location failed. 4");
                }
            }
        }
    };

    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Reports an error only if the key response has not arrived.
            if (!keyReady) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (callback != null) {
                    callback.onError(requestTag, -101, "Detect current location failed.5");
                }
            }
        }
    };

}
