/*
 * Calls WeatherUtils.updateWidgets on every broadcast it receives, without checking the intent's
 * action.
 */
package com.mibetec.live.weather.forecast.weather.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        WeatherUtils.updateWidgets(context);
    }
}
