/*
 * Sends HTTP GET requests through the application-wide Volley queue held by BaseApplication and
 * reports each outcome asynchronously. All four request methods build a StringRequest that decodes
 * the body as UTF-8 and turn off Volley's cache. Each can cancel requests already queued under the
 * same tag, then enqueues the new one under that tag. requestString and requestWithContext call a
 * ResponseListener with a success flag and a value. requestWithCallbacks and requestWithTag call a
 * RequestCallback with a RequestTag and, on failure, a numeric code. Only the first three set a
 * 5-second, no-retry policy.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mibetec.live.weather.forecast.weather.radar.BaseApplication;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

/**
 * Issues GET requests through the application-wide queue, and
 * reports results only through the supplied callback or listener.
 */
public class NetworkClient {

    /**
     * Holds no state, so one instance can serve any number of calls.
     */
    public NetworkClient() {
    }


    /**
     * On success the listener gets true and the text from WeatherUtils.processResponse. On failure
     * it gets false and the VolleyError object itself, not a message.
     */
    public void requestString(String url, String tag, boolean cancelExisting, final ResponseListener listener) {
        StringRequest reqObj =
                new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // processResponse runs before logging, so the log shows the same
                                // text the listener receives.
                                response = WeatherUtils.processResponse(response);
                                DebugLog.logd("response: " + response);
                                if (listener != null) {
                                    // A null from processResponse becomes "", so a successful
                                    // result is never null for this listener.
                                    listener.onResult(true, ((response == null) ? "" : response));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError requestError) {
                                if (listener != null) {
                                    listener.onResult(false, requestError);
                                }
                            }
                        }) {
                    // Decodes the raw bytes as UTF-8 whatever charset the headers name, and takes
                    // cache metadata from the headers. Any exception makes this return null
                    // instead of a Response.
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        Response<String> stringResponseParser = null;
                        try {
                            parsed = new String(response.data, "UTF-8");
                            stringResponseParser = Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                        } catch (Exception e) {
                        }
                        return stringResponseParser;
                    }
                };
        // A 5000 ms timeout, zero retries and backoff multiplier 0 allow one attempt only, so a
        // slow server surfaces as a TimeoutError after about 5 seconds.
        reqObj.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                0,
                0f));
        // Responses are neither read from nor written to Volley's cache, so every call goes to the
        // network.
        reqObj.setShouldCache(false);
        try {
            // cancelAll(tag) cancels every request in the queue with an equal tag, whichever
            // method sent it. Volley delivers no result for a cancelled request, so its listener
            // is never called.
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            // If getting the queue or adding the request throws, the exception is swallowed and no
            // listener call ever happens for this request.
            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }


    /**
     * Success passes the processed body and an empty extra string; failures are turned into codes
     * by the error branch below.
     */
    public void requestWithCallbacks(String url, String tag, boolean cancelExisting, final RequestCallback callback, final RequestTag requestTag) {
        StringRequest reqObj =
                new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                response = WeatherUtils.processResponse(response);
                                DebugLog.logd("response: " + response);
                                if (callback != null) {
                                    // Unlike requestString, a null from processResponse reaches
                                    // onSuccess as null.
                                    callback.onSuccess(requestTag, response, "");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("VolleyError", error.toString());
                                if (callback != null) {
                                    // The codes are TimeoutError 408, NoConnectionError 201,
                                    // AuthFailureError 401, ServerError 100, NetworkError 102 and
                                    // ParseError 103, all with the message "Network Error".
                                    // NoConnectionError is a subclass of NetworkError in Volley,
                                    // so it must be tested first or it would get 102. An error of
                                    // any other type calls nothing.
                                    if (error instanceof TimeoutError) {
                                        callback.onError(requestTag, 408, "Network Error");
                                    } else if (error instanceof com.android.volley.NoConnectionError) {
                                        callback.onError(requestTag, 201, "Network Error");
                                    } else if (error instanceof com.android.volley.AuthFailureError) {
                                        callback.onError(requestTag, 401, "Network Error");
                                    } else if (error instanceof ServerError) {
                                        callback.onError(requestTag, 100, "Network Error");
                                    } else if (error instanceof NetworkError) {
                                        callback.onError(requestTag, 102, "Network Error");
                                    } else if (error instanceof ParseError) {
                                        callback.onError(requestTag, 103, "Network Error");
                                    }
                                }
                            }
                        }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        Response<String> stringResponseParser = null;
                        try {
                            parsed = new String(response.data, "UTF-8");
                            stringResponseParser = Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                        } catch (Exception e) {
                        }
                        return stringResponseParser;
                    }
                };
        reqObj.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                0,
                0f));
        reqObj.setShouldCache(false);
        try {
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Same as requestWithCallbacks except that extraData is handed back unchanged as the third
     * argument of onSuccess.
     */
    public void requestWithTag(String url, String tag, boolean cancelExisting, final RequestCallback callback, final RequestTag requestTag, final String extraData) {
        StringRequest reqObj =
                new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // processResponse is applied separately for the log and for the
                                // callback, so it runs twice per response.
                                DebugLog.logd("response: " + WeatherUtils.processResponse(response));
                                if (callback != null) {
                                    callback.onSuccess(requestTag, WeatherUtils.processResponse(response), extraData);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("VolleyError", error.toString());
                                if (callback != null) {
                                    // Same code mapping and subclass order as in
                                    // requestWithCallbacks.
                                    if (error instanceof TimeoutError) {
                                        callback.onError(requestTag, 408, "Network Error");
                                    } else if (error instanceof com.android.volley.NoConnectionError) {
                                        callback.onError(requestTag, 201, "Network Error");
                                    } else if (error instanceof com.android.volley.AuthFailureError) {
                                        callback.onError(requestTag, 401, "Network Error");
                                    } else if (error instanceof ServerError) {
                                        callback.onError(requestTag, 100, "Network Error");
                                    } else if (error instanceof NetworkError) {
                                        callback.onError(requestTag, 102, "Network Error");
                                    } else if (error instanceof ParseError) {
                                        callback.onError(requestTag, 103, "Network Error");
                                    }
                                }
                            }
                        }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        Response<String> stringResponseParser = null;
                        try {
                            parsed = new String(response.data, "UTF-8");
                            stringResponseParser = Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                        } catch (Exception e) {
                        }
                        return stringResponseParser;
                    }
                };
        reqObj.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                0,
                0f));
        reqObj.setShouldCache(false);
        try {
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }


    /**
     * Unlike the other methods, the body is passed on raw, without processResponse. A null or
     * empty body counts as failure with "Server error", so an HTTP 200 with no body reports false.
     */
    public void requestWithContext(Context context, String url, String tag, boolean cancelExisting, final ResponseListener listener) {
        StringRequest reqObj = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response == null || response.isEmpty()) {
                    if (listener != null) {
                        listener.onResult(false, "Server error");
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(true, response);
                    }
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError requestError) {
                        // Only String.valueOf of the error is passed, so its network response and
                        // status code do not reach the listener; a null error gives "null".
                        if (listener != null) {
                            listener.onResult(false, String.valueOf(requestError));
                        }
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> stringResponseParser = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    stringResponseParser = Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return stringResponseParser;
            }
        };
        // No retry policy is set here, so the request keeps its default one instead of the single
        // 5-second attempt used by the other three.
        reqObj.setShouldCache(false);
        try {
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }


}
