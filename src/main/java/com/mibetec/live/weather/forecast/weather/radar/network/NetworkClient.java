package com.mibetec.live.weather.forecast.weather.radar.network;

import android.content.Context;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.mibetec.live.weather.forecast.weather.radar.BaseApplication;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

/**
 * Issues GET requests (first constructor argument 0) through the application-wide queue, and
 * reports results only through the supplied callback or listener.
 */
public class NetworkClient {

    public NetworkClient() {
    }


    /**
     * Passes the processed body to listener as a result; on error the listener gets the error
     * object instead of a string.
     */
    public void requestString(String url, String tag, boolean cancelExisting, final ResponseListener listener) {
        l reqObj =
                new l(0, url,
                        new p.b_2<String>() {
                            @Override
                            public void a(String response) {
                                // processResponse may yield null, and the listener is then given
                                // "" rather than null.
                                response = WeatherUtils.processResponse(response);
                                DebugLog.logd("response: " + response);
                                if (listener != null) {
                                    listener.onResult(true, ((response == null) ? "" : response));
                                }
                            }
                        },
                        new p.a_2() {
                            @Override
                            public void a(u requestError) {
                                if (listener != null) {
                                    listener.onResult(true, requestError);
                                }
                            }
                        }) {
                    @Override
                    protected p<String> a(k response) {
                        String parsed;
                        p<String> stringResponseParser = null;
                        // The body is always decoded as UTF-8, whatever the response headers say;
                        // any failure here makes this method return null.
                        try {
                            parsed = new String(response.b, "UTF-8");
                            stringResponseParser = p.a(parsed, com.a.a.a.g.a(response));
                        } catch (Exception e) {
                        }
                        return stringResponseParser;
                    }
                };
        // Same settings as in requestWithCallbacks and requestWithTag; requestWithContext does not
        // set them.
        reqObj.a(new com.a.a.e(
                5000,
                0,
                0f));
        reqObj.a(false);
        try {
            // The tag is cleared only when cancelExisting is set, and always before the new
            // request is queued under that same tag.
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            // Exceptions from queueing are swallowed, so in that case no callback ever fires.
            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }


    /**
     * Reports success with an empty extra string and turns known error types into numeric codes
     * for callback.
     */
    public void requestWithCallbacks(String url, String tag, boolean cancelExisting, final RequestCallback callback, final RequestTag requestTag) {
        l reqObj =
                new l(0, url,
                        new p.b_2<String>() {
                            @Override
                            public void a(String response) {
                                response = WeatherUtils.processResponse(response);
                                DebugLog.logd("response: " + response);
                                if (callback != null) {
                                    callback.onSuccess(requestTag, response, "");
                                }
                            }
                        },
                        new p.a_2() {
                            @Override
                            public void a(u error) {
                                // error.toString() runs before the null check on callback, so
                                // error must not be null.
                                Log.e("VolleyError", error.toString());
                                if (callback != null) {
                                    // The first matching instanceof wins, so a subtype has to be
                                    // tested before its parent. An error of any other type is
                                    // logged but produces no callback at all.
                                    if (error instanceof t) {
                                        callback.onError(requestTag, 408, "Network Error");
                                    } else if (error instanceof com.a.a.l) {
                                        callback.onError(requestTag, 201, "Network Error");
                                    } else if (error instanceof com.a.a.a_2) {
                                        callback.onError(requestTag, 401, "Network Error");
                                    } else if (error instanceof s) {
                                        callback.onError(requestTag, 100, "Network Error");
                                    } else if (error instanceof j) {
                                        callback.onError(requestTag, 102, "Network Error");
                                    } else if (error instanceof m) {
                                        callback.onError(requestTag, 103, "Network Error");
                                    }
                                }
                            }
                        }) {
                    @Override
                    protected p<String> a(k response) {
                        String parsed;
                        p<String> stringResponseParser = null;
                        try {
                            parsed = new String(response.b, "UTF-8");
                            stringResponseParser = p.a(parsed, com.a.a.a.g.a(response));
                        } catch (Exception e) {
                        }
                        return stringResponseParser;
                    }
                };
        reqObj.a(new com.a.a.e(
                5000,
                0,
                0f));
        reqObj.a(false);
        try {
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Like requestWithCallbacks, but extraData is passed through to onSuccess unchanged.
     */
    public void requestWithTag(String url, String tag, boolean cancelExisting, final RequestCallback callback, final RequestTag requestTag, final String extraData) {
        l reqObj =
                new l(0, url,
                        new p.b_2<String>() {
                            @Override
                            public void a(String response) {
                                // processResponse runs twice, once for the log and once for the
                                // callback, so it must give the same result for the same input.
                                DebugLog.logd("response: " + WeatherUtils.processResponse(response));
                                if (callback != null) {
                                    callback.onSuccess(requestTag, WeatherUtils.processResponse(response), extraData);
                                }
                            }
                        },
                        new p.a_2() {
                            @Override
                            public void a(u error) {
                                Log.e("VolleyError", error.toString());
                                if (callback != null) {
                                    if (error instanceof t) {
                                        callback.onError(requestTag, 408, "Network Error");
                                    } else if (error instanceof com.a.a.l) {
                                        callback.onError(requestTag, 201, "Network Error");
                                    } else if (error instanceof com.a.a.a_2) {
                                        callback.onError(requestTag, 401, "Network Error");
                                    } else if (error instanceof s) {
                                        callback.onError(requestTag, 100, "Network Error");
                                    } else if (error instanceof j) {
                                        callback.onError(requestTag, 102, "Network Error");
                                    } else if (error instanceof m) {
                                        callback.onError(requestTag, 103, "Network Error");
                                    }
                                }
                            }
                        }) {
                    @Override
                    protected p<String> a(k response) {
                        String parsed;
                        p<String> stringResponseParser = null;
                        try {
                            parsed = new String(response.b, "UTF-8");
                            stringResponseParser = p.a(parsed, com.a.a.a.g.a(response));
                        } catch (Exception e) {
                        }
                        return stringResponseParser;
                    }
                };
        reqObj.a(new com.a.a.e(
                5000,
                0,
                0f));
        reqObj.a(false);
        try {
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }


    /**
     * The raw body is passed on without processResponse; context is not read.
     */
    public void requestWithContext(Context context, String url, String tag, boolean cancelExisting, final ResponseListener listener) {
        l reqObj = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String response) {
                // A null or empty body counts as a failure and is reported as "Server error".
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
                new p.a_2() {
                    @Override
                    public void a(u requestError) {
                        if (listener != null) {
                            // String.valueOf turns a null error into the text "null" instead of
                            // throwing.
                            listener.onResult(false, String.valueOf(requestError));
                        }
                    }
                }
        ) {
            @Override
            protected p<String> a(k response) {
                String parsed;
                p<String> stringResponseParser = null;
                try {
                    parsed = new String(response.b, "UTF-8");
                    stringResponseParser = p.a(parsed, com.a.a.a.g.a(response));
                } catch (Exception e) {
                }
                return stringResponseParser;
            }
        };
        // No retry settings are applied here, so the request object keeps whatever it had when
        // built.
        reqObj.a(false);
        try {
            if (cancelExisting) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(reqObj, tag);
        } catch (Exception e) {
        }
    }


}
