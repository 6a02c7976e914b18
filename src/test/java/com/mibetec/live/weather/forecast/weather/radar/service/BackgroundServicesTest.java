package com.mibetec.live.weather.forecast.weather.radar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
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

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Geometry;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.util.AlarmScheduler;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/** Work done while the app is closed: the daily and the ongoing notification, and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final TimeZone deviceZone = TimeZone.getDefault();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        Address hanoi = new Address("Hanoi", false);
        hanoi.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        Preference.addAddress(context, hanoi);
    }

    @After
    public void stop() throws Exception {
        server.close();
        TimeZone.setDefault(deviceZone);
    }

    /** The system starts the service the app asked for last. */
    private <T extends android.app.Service> ServiceController<T> startedService(Class<T> service) {
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private static String temperatureNow() {
        Currently now = ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(), 21.0285 + "," + 105.8542).getCurrently();
        return Math.round(WeatherUtils.toCelsius(now.getTemperature())) + "°C (" + WeatherUtils.translateSummary(now.getSummary(), RuntimeEnvironment.getApplication()) + ")";
    }

    @Test
    public void theDailyAlarmPostsTheForecastAtItsHourOnly() {
        AlarmScheduler.scheduleDailyAlarms(context);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        AppHost.setLocalTime(9, 30);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        startedService(AlarmService.class);
        AppHost.run(1000);
        assertEquals(0, shadowOf(notifications).size());

        AppHost.setLocalTime(7, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        startedService(AlarmService.class);
        assertTrue(AppHost.await(() -> shadowOf(notifications).getNotification(1100) != null));
        Notification posted = shadowOf(notifications).getNotification(1100);
        assertEquals("Hanoi", shadowOf(posted).getContentTitle());
        assertEquals(temperatureNow(), shadowOf(posted).getContentText());
    }

    @Test
    public void theOngoingNotificationShowsWhileItIsOnAndComesBackAfterARestart() {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        AlarmScheduler.startNotificationService(context);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.peekNextScheduledAlarm().interval);
        startedService(NotificationService.class);
        assertTrue(AppHost.await(() -> shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID) != null));
        Notification posted = shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals(temperatureNow(), shadowOf(posted).getContentTitle());
        assertEquals("Hanoi", shadowOf(posted).getContentText());
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, context);
        AlarmScheduler.cancelOngoingNotification(context);
        assertNull(shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID));
        assertNull(alarms.peekNextScheduledAlarm());
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(100);
        assertNull(shadowOf(context).getNextStartedService());

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(100);
        startedService(NotificationService.class);
        assertTrue(AppHost.await(() -> shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID) != null));
    }

    private static String overlay() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        return views.isEmpty() ? "" : AppHost.screenText(views.get(views.size() - 1));
    }

    @Test
    public void theLockScreenShowsTheForecastOnScreenOnUntilItIsSlidOpen() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        Robolectric.buildService(ServiceLockScreen.class).create();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.run(100);
        assertNull(shadowOf(context).getNextStartedService());

        shadowOf(network).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.run(100);
        ServiceController<LockScreen> lock = startedService(LockScreen.class);
        assertTrue(AppHost.await(() -> overlay().contains(" | c | ")));
        String temperature = temperatureNow();
        assertTrue(overlay(), overlay().contains("Hanoi | " + temperature.substring(0, temperature.indexOf('°')) + " | c | "));

        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        View bar = views.get(views.size() - 1).findViewById(R.id.iv_unlock);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        lock.destroy();
        assertEquals("", overlay());
    }
}
