/*
 * Application subclass that, on process start, stores itself as the static instance, runs
 * weather-news startup, registers the clock receiver and refreshes widgets. If resources are
 * missing, it kills its own process instead. It also lazily builds one Volley request queue that
 * addToRequestQueue feeds, and holds a static initialized flag that other code sets and clears.
 */
package com.mibetec.live.weather.forecast.weather.radar;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mibetec.live.weather.forecast.weather.radar.news.WeatherNewsHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.utility.DebugLog;

/**
 * Base application to hold reference to request queue & getting instance of application
 */
public class BaseApplication extends MultiDexApplication {
  public static final String tag = BaseApplication.class.getSimpleName();

  /**
   * Starts false and changes only through setInitialized and clearInitialized.
   */
  private static boolean initialized = false;

  public static boolean getInitialized() {
    return initialized;
  }

  public static void setInitialized() {
    initialized = true;
  }

  public static void clearInitialized() {
    initialized = false;
  }

  private static BaseApplication instance;

  public static synchronized BaseApplication getInstance() {
    if (instance == null) {
      instance = new BaseApplication();
    }
    return instance;
  }

  private RequestQueue requestQueue;

  public RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      // Built on first use from the application context, so later calls return the same queue.
      requestQueue = Volley.newRequestQueue(getApplicationContext());
    }
    return requestQueue;
  }

  public <T> void addToRequestQueue(Request<T> request, String tag) {
    // A null or empty tag falls back to the class simple name, so every queued request carries a
    // tag.
    request.setTag(TextUtils.isEmpty(tag) ? BaseApplication.tag : tag);
    getRequestQueue().add(request);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before the startup helpers run, so getInstance returns this object from here on.
    instance = this;
    if (!this.isReplacing()) {
      try {
        // Any exception here is swallowed so initOnStart and widget setup still run.
        WeatherNewsHelper.prepareOnStart(this);
      } catch (Exception e) {

      }
      WeatherNewsHelper.initOnStart(this);

      WidgetPreferences.registerClockReceiver(this);
      WeatherUtils.updateWidgets(this);
    }
  }

  // Kills the process when resources are unavailable, e.g. while the app is being replaced
  private boolean isReplacing() {
    if (this.getResources() == null) {
      DebugLog.loge("app is replacing...kill");
      android.os.Process.killProcess(android.os.Process.myPid());
      return true;
    }

    return false;
  }


  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Runtime.getRuntime().gc();
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }
}
