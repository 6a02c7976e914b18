/*
 * Starts NotificationService when a broadcast arrives, but only if the boolean preference
 * KEY_NOTIFICATION_ONGOING is true. Any exception from reading the preference or starting the
 * service is logged and swallowed, so the receiver always returns normally.
 */
package com.mibetec.live.weather.forecast.weather.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {
    public AlarmOngoingNotification() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            boolean isReceiverEnabled = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
            if (isReceiverEnabled) {
                context.startService(new Intent(context, NotificationService.class));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
