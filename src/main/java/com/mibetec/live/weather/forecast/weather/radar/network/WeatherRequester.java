/*
 * Fetches forecast JSON through UrlBuilder and NetworkClient and reports it to one
 * RequestCallback. The main and hourly requests have separate flags, tags, handlers and timeout
 * tasks, so one of each can be in flight at once, while a second call of the same kind is refused
 * with error -101. getWeatherData and getWeatherDataHourly skip requests made within 15 and 30
 * minutes of the last update. A reply counts as success only if it contains both "timezone" and
 * "hourly". Each request posts a 10-second timeout that, if the flag is still set, cancels the
 * request by tag and reports an error.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

import android.os.Handler;
import android.util.Log;

import com.mibetec.live.weather.forecast.weather.radar.BaseApplication;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WeatherRequester {
    private RequestCallback callback;
    /**
     * Defaults to WEATHER_REQUEST unless the two-argument constructor sets it; it is also part of
     * the queue tag, so requesters with different tags are cancelled separately.
     */
    private RequestTag requestTag = RequestTag.WEATHER_REQUEST;
    private RequestTag hourlyRequestTag = RequestTag.WEATHER_REQUEST_HOURLY;
    private boolean loading = false;
    private boolean hourlyLoading = false;
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    /**
     * Returned as the extra of onSuccess and as the message of onError for the main request.
     */
    private String cityName = "";

    public WeatherRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public WeatherRequester(RequestTag requestTag, RequestCallback callback) {
        this.callback = callback;
        this.requestTag = requestTag;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Lets callers set or clear the in-flight flag, which decides whether requestWeather sends or
     * refuses.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void getWeatherData(double latitude, double longitude, long last_updated) {
        DebugLog.loge("getWeatherData");
        // A last_updated of 0 or less always sends; otherwise, e.g., an update 10 minutes ago
        // (600,000 ms < 900,000 ms) is refused with an empty-message error.
        if (last_updated > 0 && System.currentTimeMillis() - last_updated < 15 * 60 * 1000) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(last_updated, "HH:mm:ss"));
            if (callback != null)
                callback.onError(requestTag, -101, "");
        } else {
            requestWeather(latitude, longitude);
        }
    }

    public void getWeatherDataHourly(final double latitude, final double longitude, long last_updated) {
        // The same check with a 30-minute window (1,800,000 ms); a passing call sends through
        // requestWeather with requestTag.
        if (last_updated > 0 && System.currentTimeMillis() - last_updated < 30 * 60 * 1000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(last_updated, "HH:mm:ss"));
            if (callback != null)
                callback.onError(requestTag, -101, "");
        } else {
            requestWeather(latitude, longitude);
        }
    }

    private void requestWeather(final double latitude, final double longitude) {
        // A call while a main request is pending gets an error at once and sends nothing.
        if (loading) {
            if (callback != null)
                callback.onError(requestTag, -101, "");
        } else {
            loading = true;
            String url = UrlBuilder.buildForecastUrl(latitude, longitude);
            new NetworkClient().requestString(url, "GET_WEATHER_DATA" + requestTag.toString(), true, new ResponseListener() {
                @Override
                public void onResult(boolean success, Object response) {
                    // The flag is cleared on every reply before the body is checked, so a new
                    // request may start from inside the callback.
                    loading = false;
                    if (success) {
                        String result = String.valueOf(response);
                        // Both substrings must appear; a failed request or a body missing either
                        // one falls through to onError.
                        if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                            if (callback != null)
                                callback.onSuccess(requestTag, result, cityName);
                            return;
                        }
                    }
                    if (callback != null)
                        callback.onError(requestTag, -101, cityName);
                }
            });
            // The handler is created on the first request, on the calling thread, which therefore
            // needs a Looper.
            if (timeoutHandler == null)
                timeoutHandler = new Handler();
            // Removing the earlier task leaves only the newest request's timeout pending.
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler.postDelayed(timeoutTask, 10000L);
        }
    }

    public void requestWeatherHourly(final double latitude, final double longitude, final long timeStamp) {
        if (hourlyLoading) {
            if (callback != null)
                callback.onError(hourlyRequestTag, -101, "");
        } else {
            hourlyLoading = true;
            new NetworkClient().requestString(UrlBuilder.buildHourlyForecastUrl(latitude, longitude, timeStamp), "GET_WEATHER_DATA" + hourlyRequestTag.toString(), true, new ResponseListener() {
                @Override
                public void onResult(boolean success, Object response) {
                    hourlyLoading = false;
                    if (success) {
                        String result = String.valueOf(response);
                        if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                            if (callback != null)
                                callback.onSuccess(hourlyRequestTag, result, String.valueOf(timeStamp));
                            return;
                        }
                    }
                    if (callback != null)
                        callback.onError(hourlyRequestTag, -101, "");
                }
            });
            if (hourlyTimeoutHandler == null)
                hourlyTimeoutHandler = new Handler();
            hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
            hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10000L);
        }
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only if no reply has cleared the flag within the 10 seconds.
            if (loading) {
                DebugLog.loge("Cancel get weather data");
                // cancelAll(tag) matches tags by identity: the request's tag was built as another string
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + requestTag.toString()).equals(request.getTag()));
                if (callback != null) {
                    callback.onError(requestTag, -101, "");
                }
            }
        }
    };

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyLoading) {
                DebugLog.loge("Cancel get weather data hourly");
                // Same predicate-based cancel, keyed on the hourly tag.
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyRequestTag.toString()).equals(request.getTag()));
                if (callback != null) {
                    callback.onError(hourlyRequestTag, -101, "");
                }
            }
        }
    };
}
