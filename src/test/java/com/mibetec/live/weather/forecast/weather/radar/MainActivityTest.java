package com.mibetec.live.weather.forecast.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Geometry;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The home screen and what MainActivity does around it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    static MainActivity openHome() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The page the pager shows. */
    static View page(MainActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    static String shown(MainActivity home, int id) {
        View page = page(home);
        return page == null ? "" : ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsAndKeepsTheWeatherOfASavedPlace() {
        Preference.addAddress(app, place("Tokyo", 35.6762, 139.6503));
        MainActivity home = openHome();
        assertTrue(AppHost.await(() -> !shown(home, R.id.tvTemperature).isEmpty()));
        assertEquals("Tokyo", title(home));
        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(app, 35.6762 + "," + 139.6503);
        assertNotNull(saved);
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(saved.getCurrently().getTemperature()))),
                shown(home, R.id.tvTemperature));
        assertEquals("C", shown(home, R.id.tvTypeTemperature));
    }

    @Test
    public void currentPlaceIsDetectedAtStartAndByTheLocationButton() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address before = place("Somewhere", 1, 1);
        before.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(before, "KEY_OBJECT_ADDRESS", app);
        AppHost.placeDevice(21.0285, 105.8542);
        MainActivity home = openHome();
        assertTrue(AppHost.await(() -> title(home).equals("Hanoi, Vietnam") && !shown(home, R.id.tvTemperature).isEmpty()));
        assertEquals(21.0285, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);

        AppHost.placeDevice(35.6762, 139.6503);
        home.findViewById(R.id.ivLocation).performClick();
        assertTrue(AppHost.await(() -> title(home).equals("Tokyo, Japan")));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void withoutTheDevicesLocationTheIpAddressGivesTheCurrentPlace() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity home = openHome();
        // The stand-in server places this machine in New York.
        assertTrue(AppHost.await(() -> title(home).equals("New York,United States") && !shown(home, R.id.tvTemperature).isEmpty()));
        assertEquals(40.7128, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);
    }
}
