/*
 * Keeps the state of the daily weather-news feature in shared preferences and controls the
 * ScreenService that goes with it. isWeatherNewsDue combines four checks: the feature switch, a
 * local hour of at least five, no show recorded for today, and more than two hours since the time
 * saved by recordCheckTime. Its result therefore depends on what markWeatherNewsShown and
 * recordCheckTime have written. setWeatherNewsEnabled writes the switch, posts an EventBus event
 * and then starts or stops the service. The screen on/off receiver is kept in one static field so
 * it can be unregistered later.
 */
package com.mibetec.live.weather.forecast.weather.radar.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Event;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {
  // Registered instance, kept so that it can be unregistered later
  private static ScreenStateReceiver screenStateReceiver;

  /**
   * Returns false at the first check that fails. With no stored values, the switch defaults to
   * true, the empty date flag never matches today, and a stored time of 0 gives a huge gap, so a
   * fresh install is due from 05:00.
   */
  public static boolean isWeatherNewsDue(Context context) {
    if (!SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true)) {
      return false;
    }
    // The hour comes from the "HH" pattern, so "04" parses to 4 and blocks the news, while "05"
    // parses to 5 and passes.
    if (Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH")) < 5) {
      return false;
    }
    long currentTime = System.currentTimeMillis();
    String flagStored = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
    // A date string written by markWeatherNewsShown on the same calendar date blocks the news for
    // the rest of that day.
    if (flagStored.equals(UtilsLib.getDateTime(currentTime, "dd/MM/yyyy"))) {
      DebugLog.loge("Alex test flagStored: " + flagStored);
      return false;
    }
    // Math.abs makes a stored time later than now count by its distance too. For example, a check
    // three hours ago gives 10,800,000 ms, which exceeds the 7,200,000 ms limit, so the news is
    // due.
    long timeSinceLastCheck =
        Math.abs(
            currentTime
                - SharedPreference.getLong(
                context, "com.utilityFLAG_TIME_CHECK_SHOW_WEATHER_NEWS", 0));
    // Wait more than 2 hours since the last check
    if (timeSinceLastCheck <= 2 * 60 * 60 * 1000) {
      DebugLog.loge("Alex test time: " + timeSinceLastCheck);
      return false;
    }
    return true;
  }

  public static void markWeatherNewsShown(Context context) {
    SharedPreference.setString(
        context, "com.utilityFLAG_SHOW_WEATHER_NEWS",
        UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
  }

  public static void incrementTurnOffCount(Context context) {
    // The counter starts at 0 when absent; isTurnOffLimitNotReached compares it with 10.
    int turnOffCount = SharedPreference.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
    SharedPreference.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", turnOffCount + 1);
  }

  public static void recordCheckTime(Context context) {
    SharedPreference.setLong(
        context, "com.utilityFLAG_TIME_CHECK_SHOW_WEATHER_NEWS", System.currentTimeMillis());
  }

  public static boolean isTurnOffLimitNotReached(Context context) {
    // True for counts 0 through 9; the tenth increment makes this false.
    return SharedPreference.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 10;
  }

  public static void setWeatherNewsEnabled(Context context, boolean enabled) {
    SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
    // The event is posted after the preference write, so subscribers that call
    // isWeatherNewsEnabled read the new value.
    EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    if (enabled) {
      startScreenService(context);
    } else {
      stopScreenService(context);
    }
  }

  public static boolean isWeatherNewsEnabled(Context context) {
    return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
  }

  public static void registerScreenReceiver(Context context) {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      // The static field holds only the latest receiver, and that receiver is the one
      // unregisterScreenReceiver removes.
      screenStateReceiver = new ScreenStateReceiver();
      context.registerReceiver(screenStateReceiver, filter);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void unregisterScreenReceiver(Context context) {
    try {
      // The null check and the reset below make repeated calls do nothing; any exception from
      // unregistering is printed and swallowed.
      if (screenStateReceiver != null) {
        context.unregisterReceiver(screenStateReceiver);
        screenStateReceiver = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void startScreenService(Context context) {
    // Stopping first means every start begins a fresh run of the service instead of leaving a
    // running one in place.
    stopScreenService(context);
    context.startService(new Intent(context, ScreenService.class));
  }

  public static void stopScreenService(Context context) {
    context.stopService(new Intent(context, ScreenService.class));
  }

  /**
   * Nothing to prepare: ScreenService owns the screen receiver and initOnStart starts it.
   */
  public static void prepareOnStart(Context context) {
  }

  /**
   * The switch defaults to true, so the service starts here unless the feature was turned off.
   */
  public static void initOnStart(Context context) {
    if (isWeatherNewsEnabled(context)) {
      startScreenService(context);
    }
  }
}
