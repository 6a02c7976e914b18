/*
 * Each daily hour gets its own PendingIntent, with the hour as request code, so scheduling and
 * cancelling build equal intents and reach the same alarm. The ongoing alarm uses request code 0.
 * Cancelling it also stops the service and removes notification 1101.
 */
package com.mibetec.live.weather.forecast.weather.radar.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.mibetec.live.weather.forecast.weather.radar.service.AlarmService;
import com.mibetec.live.weather.forecast.weather.radar.service.NotificationService;

import java.util.Calendar;

/**
 * The daily forecast notification (AlarmService, at the full hour it is given) and the ongoing
 * one (NotificationService, every half hour).
 */
public final class AlarmScheduler {
    /**
     * One entry, 7, gives one 07:00 alarm; each added hour gets its own request code and alarm.
     */
    private static final int[] DAILY_HOURS = {7};

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent dailyIntent(Context context, int hour) {
        Intent intent = new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        // FLAG_UPDATE_CURRENT refreshes the HOUR_OF_DAY extra on the existing PendingIntent, and
        // setting an alarm with an equal PendingIntent replaces the old alarm instead of adding
        // one.
        return PendingIntent.getService(context, hour, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleDailyAlarms(Context context) {
        for (int hour : DAILY_HOURS) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A time already past today moves to tomorrow: at 09:30 the first run is 07:00
            // tomorrow, at 06:00 it is 07:00 today.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // From API 19 repeating alarms are inexact, so runs may drift from the full hour.
            alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, dailyIntent(context, hour));
        }
    }

    public static void cancelDailyAlarms(Context context) {
        for (int hour : DAILY_HOURS) {
            alarmManager(context).cancel(dailyIntent(context, hour));
        }
    }

    private static PendingIntent ongoingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, NotificationService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Starts it now and then every half hour.
     */
    public static void startNotificationService(Context context) {
        // A trigger time of now makes the first alarm run immediate; the half-hour repeats follow
        // from there.
        alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, ongoingIntent(context));
        context.startService(new Intent(context, NotificationService.class));
    }

    public static void cancelOngoingNotification(Context context) {
        alarmManager(context).cancel(ongoingIntent(context));
        // stopService ends a run still in progress, and cancel removes the notice already posted.
        context.stopService(new Intent(context, NotificationService.class));
        NotificationManagerCompat.from(context).cancel(NotificationService.NOTIFICATION_ID);
    }
}
