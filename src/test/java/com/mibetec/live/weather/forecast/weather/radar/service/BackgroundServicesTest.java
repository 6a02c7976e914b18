/*
 * Drives the app's background features under Robolectric: the daily forecast notification, the
 * ongoing notification and the lock screen. Each test starts a local server with
 * StandInServer.start() and saves Hanoi as the place. It then triggers work through
 * AlarmScheduler, system broadcasts or service controllers, and lets AppHost run or await it.
 * Results are read back from the notification manager, the alarm shadow or the window manager.
 * Expected texts come from temperatureNow, which reads the weather stored under Hanoi's
 * coordinates. So the assertions follow whatever data was fetched rather than fixed numbers.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.util.AlarmScheduler;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/** Work done while the app is closed: the daily and the ongoing notification, and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadow of the alarm service, so a test can peek at the next scheduled alarm and fire it at
     * once instead of waiting for its time.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * Captured when JUnit builds the instance for each test, so stop() can restore it and a zone
     * set in one test does not leak into the next.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // Every test needs a saved place, and these coordinates must match the key temperatureNow
        // builds, or it would read weather stored for another place.
        Preference.addAddress(context, AppHost.place("Hanoi", 21.0285, 105.8542));
    }

    @After
    public void stop() throws Exception {
        AppHost.finishWork();
        server.close();
        // Runs after the work is finished and the server is closed, putting back the zone saved at
        // construction.
        TimeZone.setDefault(deviceZone);
    }

    private static String temperatureNow() {
        // The key is latitude and longitude joined by a comma, which Java prints as
        // "21.0285,105.8542", the same text the app is expected to store the forecast under.
        Currently now = ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(), 21.0285 + "," + 105.8542).getCurrently();
        // The stored temperature is in Fahrenheit, so it is converted and then rounded once; for
        // example, 86.5 °F gives 30.28 °C and shows as "30°C (…)" with the translated summary in
        // brackets.
        return Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature())) + "°C (" + WeatherUtils.translateSummary(now.getSummary(), RuntimeEnvironment.getApplication()) + ")";
    }

    @Test
    public void theDailyAlarmPostsTheForecastAtItsHourOnly() {
        AlarmScheduler.scheduleDailyAlarms(context);
        // Only the daily repeat interval is checked here, not the trigger time, which depends on
        // the clock.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // Firing the same alarm at 9:30 must post nothing, while the firing at 7:01 below posts,
        // so the receiver checks the local time itself.
        AppHost.setLocalTime(9, 30);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Gives the receiver a second to act before checking that nothing was posted; without it
        // the check would pass merely because no work had run yet.
        AppHost.run(1000);
        assertEquals(0, shadowOf(notifications).size());

        AppHost.setLocalTime(7, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The daily notification uses the fixed id 1100, while the ongoing one uses
        // NotificationService.NOTIFICATION_ID, so both can be told apart.
        assertTrue(AppHost.await(() -> shadowOf(notifications).getNotification(1100) != null));
        Notification posted = shadowOf(notifications).getNotification(1100);
        // Here the title is the place and the text is the temperature line; the ongoing
        // notification below swaps the two.
        assertEquals("Hanoi", shadowOf(posted).getContentTitle());
        assertEquals(temperatureNow(), shadowOf(posted).getContentText());
    }

    @Test
    public void theOngoingNotificationShowsWhileItIsOnAndComesBackAfterARestart() {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        AlarmScheduler.startNotificationService(context);
        // The ongoing notification is refreshed by a repeating alarm every half hour.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.peekNextScheduledAlarm().interval);
        assertTrue(AppHost.await(() -> shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID) != null));
        Notification posted = shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals(temperatureNow(), shadowOf(posted).getContentTitle());
        assertEquals("Hanoi", shadowOf(posted).getContentText());
        // FLAG_ONGOING_EVENT is what keeps the notification from being swiped away.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Switching off takes both steps: the preference, which the boot receiver reads, and the
        // cancel call, which must remove the notification and its repeating alarm.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, context);
        AlarmScheduler.cancelOngoingNotification(context);
        assertNull(shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID));
        assertNull(alarms.peekNextScheduledAlarm());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A second of work after the boot broadcast, so that the absence checked next is not just
        // work that has not run yet.
        AppHost.run(1000);
        assertNull(shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID));

        // With the preference back on, the boot broadcast alone, without startNotificationService,
        // must post the notification again.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.await(() -> shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID) != null));
    }

    /** The lock screen's window over the others, if one is shown. */
    private static View lockWindow() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager, and the last one added is taken
        // as the lock screen; an empty list, as after the service is destroyed, gives null.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The screen comes on; returns the service it started, if any, not started yet. */
    private Intent screenOn() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcast to its receiver before the started-service
        // queue is read.
        shadowOf(getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so each call sees only services
        // started since the previous read.
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void theLockScreenShowsTheForecastOnScreenOnUntilItIsSlidOpen() {
        // The lock screen draws over other windows, so the overlay permission is granted first.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // Creating the watcher service gives the screen-on broadcasts below a receiver; services
        // it started on create are cleared so screenOn reports only what the broadcast starts.
        Robolectric.buildService(ServiceLockScreen.class).create();
        shadowOf(context).clearStartedServices();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check, in which
        // a screen-on must start no lock screen.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertNull(screenOn());

        shadowOf(network).setActiveNetworkInfo(online);
        Intent started = screenOn();
        assertEquals(LockScreen.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so LockScreen is built from the
        // intent the watcher sent and given onCreate and onStartCommand with flags 0 and start id
        // 1.
        ServiceController<LockScreen> lock = Robolectric.buildService(LockScreen.class, started).create().startCommand(0, 1);
        // The unit column " | c | " appears only once the weather is drawn, so the test waits for
        // it.
        assertTrue(AppHost.await(() -> AppHost.screenText(lockWindow()).contains(" | c | ")));
        String temperature = temperatureNow();
        String shown = AppHost.screenText(lockWindow());
        // The screen shows the number before the degree sign, for example "30" from "30°C (…)";
        // passing shown as the message prints the screen if the check fails.
        assertTrue(shown, shown.contains("Hanoi | " + temperature.substring(0, temperature.indexOf('°')) + " | c | "));

        View bar = lockWindow().findViewById(R.id.iv_unlock);
        long now = SystemClock.uptimeMillis();
        // A press at the bar's left edge, a move across its full width and a release there, as a
        // finger sliding the bar open would make.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
        // The slide must make the service stop itself; destroying it must then remove its window.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        lock.destroy();
        assertNull(lockWindow());
    }

    @Test
    public void switchingTheLockScreenOffOnItClosesItAndItsWatcher() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // Built with no intent: here the lock screen is started directly, not by the watcher.
        ServiceController<LockScreen> lock = Robolectric.buildService(LockScreen.class).create().startCommand(0, 1);
        // The settings button opens a dialog, in which the lock-screen toggle is switched off and
        // confirmed with Done.
        lockWindow().findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((ToggleButton) settings.findViewById(R.id.tg_lock_screen_menu)).setChecked(false);
        settings.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // Turning the lock screen off must stop the running lock screen and also its screen-on
        // watcher, checked next.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        List<String> stopped = new ArrayList<>();
        // Each call pops one stop request, so the loop drains all of them; the list is printed if
        // the watcher is missing.
        for (Intent service; (service = shadowOf(context).getNextStoppedService()) != null; ) {
            stopped.add(service.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(ServiceLockScreen.class.getName()));
    }
}
