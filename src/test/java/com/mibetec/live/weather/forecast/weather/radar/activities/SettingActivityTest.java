/*
 * Launches SettingActivity from the package's launcher intent and checks what Done saves and where
 * it leads. It also checks that the default units follow the country the server reports for the
 * machine's IP address. A StandInServer runs around each test and is closed only after
 * AppHost.finishWork.
 */
package com.mibetec.live.weather.forecast.weather.radar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The first-run setup screen, opened as the launcher (jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() throws Exception {
        AppHost.finishWork();
        server.close();
    }

    private SettingActivity launch() {
        // Uses the package's real launcher intent, so the activity receives what a launch from the
        // home screen would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
    }

    @Test
    public void doneSavesTheChoicesOpensHomeAndLaterLaunchesGoStraightThere() {
        SettingActivity setup = launch();
        // The units of the IP address's country come first (the next test).
        AppHost.await(((ToggleButton) setup.findViewById(R.id.tgTemperature_setting))::isChecked);
        // The wait above lets the IP lookup set its units first, so the choices made from here on
        // are not replaced by that lookup.
        ToggleButton twelveHours = setup.findViewById(R.id.tg_format_time_setting);
        // Records the flipped value that the click below should leave saved.
        boolean twelve = !twelveHours.isChecked();
        twelveHours.performClick();
        setup.findViewById(R.id.rl_wind_speed_format).performClick();
        AppHost.run(200);
        RecyclerView units = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Adapter position 3 of the wind-speed list is the Knot entry, as the two assertions below
        // show.
        units.findViewHolderForAdapterPosition(3).itemView.performClick();
        AppHost.run(200);
        assertEquals("Knot", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals(setup.getString(R.string.distance_knot), ((TextView) setup.findViewById(R.id.tv_wind_speed_format)).getText().toString());

        setup.findViewById(R.id.tvDone).performClick();
        // Done starts the home activity and finishes the setup screen.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals(String.valueOf(twelve), PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // Done also turns on following the current location.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));

        // The second launch finds KEY_REMEMBER set. It forwards to MainActivity without showing
        // setup: it starts the activity with FLAG_ACTIVITY_NO_ANIMATION and finishes itself.
        SettingActivity again = launch();
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(again.isFinishing());
    }

    @Test
    public void unitsFollowTheCountryOfTheIpAddress() {
        SettingActivity setup = launch();
        ToggleButton fahrenheit = setup.findViewById(R.id.tgTemperature_setting);
        TextView wind = setup.findViewById(R.id.tv_wind_speed_format);
        // Before the IP lookup has answered, the temperature toggle still shows Celsius.
        assertTrue(!fahrenheit.isChecked());
        // The stand-in server places this machine in New York.
        AppHost.await(fahrenheit::isChecked);
        // Once the country is known, wind speed turns to miles and precipitation to inches along
        // with Fahrenheit.
        assertEquals(setup.getString(R.string.distance_mi), wind.getText().toString());
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", ""));
    }
}
