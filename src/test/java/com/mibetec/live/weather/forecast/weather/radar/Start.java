package com.mibetec.live.weather.forecast.weather.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start (README): with the stand-in server running and the device in Paris, opens the launcher as a first-run
 * user does, prints the setup screen, taps Done, and prints the home screen once it shows the weather. Not a test
 * (the normal run leaves it out): `mvn -B -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            AppHost.placeDevice(48.8566, 2.3522);
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            Application app = RuntimeEnvironment.getApplication();
            Activity setup = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            AppHost.run(2000);
            System.out.println("Setup screen: " + AppHost.screenText(setup.getWindow().getDecorView()));
            setup.findViewById(R.id.tvDone).performClick();
            AppHost.run(500);
            Activity home = open(shadowOf(setup).getNextStartedActivity());
            // The weather of the place the device's location is (an IP guess may show first).
            AppHost.await(() -> homeText(home).matches(".*France \\|.*\\| [FC] \\|.*"));
            System.out.println("Home screen: " + homeText(home));
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The toolbar and the page the pager shows (its neighbours wait off screen). */
    private static String homeText(Activity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return AppHost.screenText(home.findViewById(R.id.toolbar)) + " | " + (page == null ? "" : AppHost.screenText(page));
    }
}
