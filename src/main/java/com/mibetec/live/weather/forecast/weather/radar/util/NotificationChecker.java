/*
 * Holds one context and asks the support library's NotificationManagerCompat whether this app's
 * notifications are enabled.
 */
package com.mibetec.live.weather.forecast.weather.radar.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications.
 */
public class NotificationChecker {
    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        // A new NotificationManagerCompat is taken on each call, and no answer is kept here.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
