/*
 * Drives MainActivity's home screen under Robolectric with one saved place, Tokyo, and checks five
 * things: refresh throttling, the two detail dialogs, the hourly and daily lists, per-day hourly
 * caching, and the share and rate buttons. Before each test, openTokyo starts the server, saves
 * Tokyo, opens the home screen, waits until a temperature is shown and captures the current page.
 * After each test, stopServer finishes pending work and then closes the server. The tests compare
 * the screen with the forecast that ApplicationModules stored under KEY, so both sides read the
 * same saved data.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.MainActivityTest;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** What a home page offers, on the page of a saved place (Tokyo) once it shows the weather. */
@RunWith(RobolectricTestRunner.class)
public class WeatherHomeFragmentTest {
    /**
     * The key is the latitude and longitude joined by a comma, giving "35.6762,139.6503". stored()
     * and the hourly cache lookup both read under this key.
     */
    private static final String KEY = 35.6762 + "," + 139.6503;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private MainActivity home;
    private View page;

    @Before
    public void openTokyo() throws Exception {
        server = StandInServer.start();
        Preference.addAddress(app, AppHost.place("Tokyo", 35.6762, 139.6503));
        home = MainActivityTest.openHome();
        // A non-empty temperature shows that the forecast has arrived. AppHost.run(100) then lets
        // pending UI work settle before the page is captured.
        assertTrue(AppHost.await(() -> !MainActivityTest.shown(home, R.id.tvTemperature).isEmpty()));
        AppHost.run(100);
        page = MainActivityTest.page(home);
    }

    @After
    public void stopServer() throws Exception {
        AppHost.finishWork();
        server.close();
    }

    /**
     * Reads the saved forecast again on each call, so values written by a refresh or by the test
     * are seen.
     */
    private WeatherEntity stored() {
        return ApplicationModules.getInstants().getWeatherData(app, KEY);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the root view of whichever dialog was shown last, so calling it again after a click
     * follows the newer dialog.
     */
    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void pullToRefreshAsksAgainOnlyOnceTheWeatherIsAQuarterHourOld() {
        ViewPager pager = home.findViewById(R.id.pager);
        // Gets the fragment for the current page through the adapter's getItem, so onRefresh can
        // be called directly without a swipe gesture.
        WeatherHomeFragment fragment = (WeatherHomeFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        long fetched = stored().getUpdatedTime();
        fragment.onRefresh();
        AppHost.run(1000);
        // The forecast was fetched moments ago, so a refresh must leave its updated time
        // unchanged.
        assertEquals(fetched, stored().getUpdatedTime());

        WeatherEntity aged = stored();
        // Subtracting 16 * 60 * 1000 = 960000 ms makes the saved forecast sixteen minutes old,
        // past a quarter hour, so the next refresh must fetch again.
        aged.setUpdatedTime(fetched - 16 * 60 * 1000);
        ApplicationModules.getInstants().saveWeatherData(app, KEY, aged);
        fragment.onRefresh();
        // A new fetch writes an updated time at least as late as the first fetch, replacing the
        // backdated value. Once that happens, the spinner must have stopped.
        assertTrue(AppHost.await(() -> stored().getUpdatedTime() >= fetched));
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void detailLinksShowTheCurrentConditionsAndTheWeatherDetails() {
        page.findViewById(R.id.tv_detail_currently).performClick();
        Dialog currently = ShadowDialog.getLatestDialog();
        assertEquals(text(page, R.id.tvTemperature), text(dialogView(), R.id.tvTemperature));
        assertEquals(text(page, R.id.tvSummary), text(dialogView(), R.id.tvSummary));
        Currently now = stored().getCurrently();
        // The rain line is "(type) N%". The probability string is parsed and scaled, then
        // truncated by the int cast, so "0.6" gives 60.
        assertEquals("(" + WeatherUtils.getPrecipTypeName(app, now.getPrecipType()) + ") " + (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%",
                text(dialogView(), R.id.tv_rain_probability));
        // The wind speed is converted from mph to km/h and rounded, then followed by the km unit
        // string and the compass direction taken from the bearing.
        assertEquals(Math.round(WeatherUtils.mphToKmh(now.getWindSpeed())) + " " + app.getString(R.string.distance_km) + " "
                + WeatherUtils.getWindDirection(now.getWindBearing(), app), text(dialogView(), R.id.tvWind));
        dialogView().findViewById(R.id.iv_close_dialog).performClick();
        assertFalse(currently.isShowing());

        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        // The weather-detail link must open a new dialog, not bring back the closed
        // current-conditions one.
        assertTrue(ShadowDialog.getLatestDialog() != currently);
        for (int id : new int[] {R.id.tvHumidity, R.id.tvSunrise, R.id.tvPressure, R.id.tv_moon_phases}) {
            assertEquals(text(page, id), text(dialogView(), id));
        }
    }

    @Test
    public void moreHoursAndMoreDaysListTheForecastAndBackReturnsToThePage() {
        page.findViewById(R.id.llMoreHour).performClick();
        AppHost.run(200);
        ListView hours = home.findViewById(R.id.lvHour);
        // The more-hours screen lists 24 rows and carries the place name in its own header.
        assertEquals(24, hours.getAdapter().getCount());
        assertEquals("Tokyo", text(home.findViewById(R.id.fragment_container), R.id.tv_address_name));
        hours.getChildAt(0).performClick();
        assertNotNull(dialogView().findViewById(R.id.tvTimeHour));

        // Back is sent through the activity's onKeyDown. Afterwards the hour list must be gone and
        // the pager visible again.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.run(200);
        assertEquals(null, home.findViewById(R.id.lvHour));
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());

        page.findViewById(R.id.llMoreDay).performClick();
        AppHost.run(200);
        // The more-days screen lists 8 rows.
        assertEquals(8, ((ListView) home.findViewById(R.id.lvDay)).getAdapter().getCount());
    }

    /** Opens the hours of the second day on the page, and gives the first hour listed. */
    private static DataHour openSecondDay(MainActivity home, View page) {
        RecyclerView days = page.findViewById(R.id.rvDay);
        // Adapter position 1 is the second day. findViewHolderForAdapterPosition gives null for an
        // item that is not laid out, which would fail here.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvDayItem).performClick();
        // Waits for both the list and its adapter, since the day's hours may still be loading.
        assertTrue(AppHost.await(() -> home.findViewById(R.id.lvHour) != null
                && ((ListView) home.findViewById(R.id.lvHour)).getAdapter() != null));
        assertEquals(24, ((ListView) home.findViewById(R.id.lvHour)).getAdapter().getCount());
        return (DataHour) ((ListView) home.findViewById(R.id.lvHour)).getAdapter().getItem(0);
    }

    @Test
    public void aDayOfTheDailyListShowsItsHoursFetchedOnceThenKept() {
        openSecondDay(home, page);
        assertTrue(text(home.findViewById(R.id.fragment_container), R.id.tv_hourly_time)
                .startsWith(app.getString(R.string.title_hourly_weather) + " "));
        long day = stored().getDaily().getData().get(1).getTime();
        // Opening the day leaves its hours in the cache under the place key and that day's time.
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(app, KEY, day));

        // Sapporo's days begin when Tokyo's do: its second day lists its own hours, not Tokyo's kept ones.
        Preference.addAddress(app, AppHost.place("Sapporo", 43.0618, 141.3545));
        MainActivity second = MainActivityTest.openHome();
        ((ViewPager) second.findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(AppHost.await(() -> MainActivityTest.title(second).equals("Sapporo") && !MainActivityTest.shown(second, R.id.tvTemperature).isEmpty()));
        DataHour first = openSecondDay(second, MainActivityTest.page(second));
        // The first listed hour is the day's start. Its temperature must equal Sapporo's own
        // hourly entry at that time, within 1e-9, so the hours kept for Tokyo were not reused.
        assertEquals(day, first.getTime());
        WeatherEntity sapporo = ApplicationModules.getInstants().getWeatherData(app, 43.0618 + "," + 141.3545);
        assertEquals(sapporo.getHourly().getData().stream().filter(hour -> hour.getTime() == day).findFirst().get().getTemperature(),
                first.getTemperature(), 1e-9);
    }

    @Test
    public void shareAndRateOpenTheShareSheetAndTheStorePage() {
        page.findViewById(R.id.iv_share_home).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        // Share must start a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        page.findViewById(R.id.iv_rate_home).performClick();
        // Rate must open a store intent whose data names this app's package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
    }
}
