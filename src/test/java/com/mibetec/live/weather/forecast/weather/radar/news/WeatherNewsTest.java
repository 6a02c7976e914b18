/*
 * Checks the daily weather-news card. A watcher service started with the app reacts to the screen
 * turning on by opening DailyNewsDIalogActivity, and that activity shows the card in its own
 * window. cacheAForecast saves a Hanoi forecast parsed from fixed JSON, allows overlays, sets
 * local time to noon and opens the click gate, so the card has data to show. restoreZone finishes
 * pending work and puts back the default time zone saved when the test object was built.
 */
package com.mibetec.live.weather.forecast.weather.radar.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.service.LockScreen;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The daily weather-news card: the screen watcher that the app starts opens it, once a day, over anything. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Captured before any setLocalTime call, so restoreZone can put back the device's own zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void cacheAForecast() {
        Preference.addAddress(context, AppHost.place("Hanoi", 21.0285, 105.8542));
        // Temperatures are in Fahrenheit and the card shows Celsius: 77 F gives (77 - 32) * 5 / 9
        // = 25, 86 F gives 30 and 68 F gives 20.
        ApplicationModules.getInstants().saveWeatherData(context, 21.0285 + "," + 105.8542, WeatherUtils.parseWeather(
                "{\"timezone\":\"Asia/Ho_Chi_Minh\",\"offset\":7,\"currently\":{\"summary\":\"Light Rain\",\"icon\":\"rain\","
                        + "\"temperature\":77,\"windSpeed\":10,\"windBearing\":90,\"precipType\":\"rain\",\"precipProbability\":\"0.6\"},"
                        + "\"hourly\":{\"data\":[]},\"daily\":{\"data\":[{\"temperatureMin\":68,\"temperatureMax\":86}]}}"));
        // Granting the overlay permission lets the card draw its window over other screens.
        ShadowSettings.setCanDrawOverlays(true);
        AppHost.setLocalTime(12, 0);
        AppHost.openClickGate();
    }

    @After
    public void restoreZone() throws Exception {
        AppHost.finishWork();
        TimeZone.setDefault(deviceZone);
    }

    /** The card's own window over the screen, if one is shown. */
    private static View card() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Searches every view added to the window manager and returns the first one holding the
        // card's container.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.findViewById(R.id.container_weather_news) != null) {
                return window;
            }
        }
        return null;
    }

    /** The screen comes on; returns the activity it opened, or null. */
    private Intent screenOn() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.run(100);
        // getNextStartedActivity gives null when nothing was started, so null means no card was
        // opened.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void theWatcherStartedWithTheAppShowsTheCardOncePerDayFromFiveOClock() {
        // The watcher is the service started when the app started. It is created here from that
        // same intent so it runs during the test.
        Intent watcher = shadowOf(context).getNextStartedService();
        assertEquals(ScreenService.class.getName(), watcher.getComponent().getClassName());
        Robolectric.buildService(ScreenService.class, watcher).create();

        // At 4:30, before five o'clock, turning the screen on opens nothing. At 12:00 the same
        // event opens the card activity.
        AppHost.setLocalTime(4, 30);
        assertNull(screenOn());
        AppHost.setLocalTime(12, 0);
        Intent news = screenOn();
        assertEquals(DailyNewsDIalogActivity.class.getName(), news.getComponent().getClassName());

        DailyNewsDIalogActivity activity = Robolectric.buildActivity(DailyNewsDIalogActivity.class, news).setup().get();
        String shown = AppHost.screenText(card());
        assertTrue(shown, shown.startsWith("Hanoi | "));
        // 77 F is shown as 25 with a C unit, and the high and low of 86 and 68 are shown as 30 /
        // 20, followed by the summary.
        assertTrue(shown, shown.contains(" | 25 | C | "));
        assertTrue(shown, shown.contains(" | 30 |  /  | 20 | Light Rain | "));
        // Got it must finish the activity and remove the card window.
        card().findViewById(R.id.btn_got_it).performClick();
        assertTrue(activity.isFinishing());
        assertNull(card());

        // A second screen-on on the same day opens nothing, so the card appears once per day.
        assertNull(screenOn());
    }

    @Test
    public void moreDetailsAndTheSettingsLinkOpenTheAppInPlaceOfTheLockScreen() {
        // Drains the stop recorded by the app's restart of the watcher, so the next stopped
        // service checked below is LockScreen.
        shadowOf(context).getNextStoppedService(); // the app's start restarts the watcher
        DailyNewsDIalogActivity activity = Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get();
        // More details must stop LockScreen, start MainActivity, finish the activity and remove
        // the card.
        card().findViewById(R.id.btn_more_details).performClick();
        assertEquals(LockScreen.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(card());

        Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup();
        card().findViewById(R.id.tv_link_app_settings).performClick();
        // The settings link must start an activity carrying OPEN_APP_SETTINGS set to true.
        assertTrue(shadowOf(context).getNextStartedActivity().getBooleanExtra("OPEN_APP_SETTINGS", false));
    }
}
