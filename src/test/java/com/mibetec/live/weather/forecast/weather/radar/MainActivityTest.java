/*
 * Each test seeds preferences, saved places or device state, builds MainActivity, then runs the
 * main looper through AppHost until the page shows data from the test server. It then checks
 * titles, dialogs, preferences and started intents. The server starts before each test and closes
 * after it, once AppHost.finishWork has cancelled requests, stopped jobs and reset statics, so no
 * work or setting reaches the next test. The static helpers find dialogs by their visible text and
 * read views off the page the pager shows.
 */
package com.mibetec.live.weather.forecast.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.news.WeatherNewsHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The home screen and what MainActivity does around it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, new for each test; preferences written through it start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Started before the activity is built, so every request the activity makes has an answer.
        server = StandInServer.start();
    }

    @After
    public void stopServer() throws Exception {
        // Work is finished first so that no request in flight or running job hits a closed server.
        AppHost.finishWork();
        server.close();
    }


    public static MainActivity openHome() {
        // setup takes the activity through create, start, resume and visible, but runs no further
        // looper time, so callers wait for data themselves.
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /** The last dialog showing the given text, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T shownDialog(int text) {
        // Every shown dialog is checked and the last match wins, so when a prompt is shown again
        // the newest one is returned.
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // screenText reads only visible text views, so a dialog counts only if the text is
            // actually on screen.
            if (dialog.isShowing() && AppHost.screenText(dialog.getWindow().getDecorView()).contains(RuntimeEnvironment.getApplication().getString(text)))
                found = (T) dialog;
        }
        return found;
    }

    static MaterialDialog prompt(int text) {
        // The cast is unchecked: if the matching dialog is not a MaterialDialog, the caller gets
        // ClassCastException.
        return shownDialog(text);
    }

    /** Clicks a dialog button as a user does (the dialog hands the click on through the main looper). */
    public static void click(View button) {
        button.performClick();
        // 100 ms of looper time lets the posted click handler run before the test checks its
        // effect.
        AppHost.run(100);
    }

    /** Launches the home screen and lets its splash pass. */
    private MainActivity launch() {
        MainActivity home = openHome();
        // No wait for weather data here; tests that need it use AppHost.await afterwards.
        AppHost.run(1000);
        return home;
    }

    public static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The page the pager shows. */
    public static View page(MainActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // The fragment's view is null until it is attached; shown turns that into an empty string.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    public static String shown(MainActivity home, int id) {
        View page = page(home);
        // An empty string rather than an exception, so await conditions keep polling while the
        // page builds.
        return page == null ? "" : ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsAndKeepsTheWeatherOfASavedPlace() {
        // Saved before opening so the pager has a page for it from the start.
        Preference.addAddress(app, AppHost.place("Tokyo", 35.6762, 139.6503));
        MainActivity home = openHome();
        // The temperature text appears only after the fetch has been stored and bound to the page.
        assertTrue(AppHost.await(() -> !shown(home, R.id.tvTemperature).isEmpty()));
        assertEquals("Tokyo", title(home));
        // The cache key joins latitude and longitude with a comma: "35.6762,139.6503".
        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(app, 35.6762 + "," + 139.6503);
        assertNotNull(saved);
        // Stored in Fahrenheit, shown as rounded Celsius: 68.0 F would show as "20".
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(saved.getCurrently().getTemperature()))),
                shown(home, R.id.tvTemperature));
        assertEquals("C", shown(home, R.id.tvTypeTemperature));
        // While the network is up, the offline dialog must not appear.
        assertEquals(null, shownDialog(R.string.msg_network_setttings));
    }

    /** The device's geocoder: finds the addresses a test gives it, none by default. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so it outlives a test; the test that uses it resets it first.
         */
        static List<android.location.Address> found = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored; the same list is returned for every query.
            return found;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void currentPlaceIsDetectedAtStartAndByTheLocationButton() {
        // Empty list, so the first detection cannot take its name from the device geocoder.
        DeviceGeocoder.found = new ArrayList<>();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // A stale current address with other coordinates, so the check below shows it was
        // replaced.
        Address before = AppHost.place("Somewhere", 1, 1);
        before.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(before, "KEY_OBJECT_ADDRESS", app);
        AppHost.placeDevice(21.0285, 105.8542);
        MainActivity home = openHome();
        // Both conditions are needed: the name can appear before the weather for that place does.
        assertTrue(AppHost.await(() -> title(home).equals("Hanoi, Vietnam") && !shown(home, R.id.tvTemperature).isEmpty()));
        // The stored current address now carries the device's latitude, not the stale one.
        assertEquals(21.0285, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);

        AppHost.placeDevice(35.6762, 139.6503);
        // The location button detects again from the newly placed device.
        home.findViewById(R.id.ivLocation).performClick();
        assertTrue(AppHost.await(() -> title(home).equals("Tokyo, Japan")));
        // After detecting, the pager is on item 1.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        // A geocoder on the device names the place by the last two lines of its address.
        android.location.Address lines = new android.location.Address(Locale.US);
        lines.setAddressLine(0, "Shibuya");
        lines.setAddressLine(1, "Tokyo");
        // Lines "Shibuya" and "Tokyo" should produce the title "Shibuya, Tokyo".
        DeviceGeocoder.found = Collections.singletonList(lines);
        AppHost.placeDevice(35.6580, 139.7016);
        home.findViewById(R.id.ivLocation).performClick();
        assertTrue(AppHost.await(() -> title(home).equals("Shibuya, Tokyo")));
    }

    @Test
    public void withoutTheDevicesLocationTheIpAddressGivesTheCurrentPlace() {
        // No placeDevice here, so there is no granted permission or device location and the IP
        // lookup has to supply the place.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity home = openHome();
        // The stand-in server places this machine in New York.
        assertTrue(AppHost.await(() -> title(home).equals("New York,United States") && !shown(home, R.id.tvTemperature).isEmpty()));
        // The latitude comes from the IP answer, 40.7128.
        assertEquals(40.7128, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);

        // An answer cut off in its middle can't be read: the place found stays.
        home.onSuccess(RequestTag.CURRENT_LOCATION_IP, "{\"country_code\":\"US\",\"city\":\"New", "");
        // Time for anything the bad answer posted to run before the title is checked.
        AppHost.run(500);
        // The JSON is cut mid-string, so parsing fails and the earlier title stays.
        assertEquals("New York,United States", title(home));
    }

    @Test
    public void aReloadOfThePlacesRefillsThePageOnScreen() {
        Preference.addAddress(app, AppHost.place("Tokyo", 35.6762, 139.6503));
        // Two saved places; with these, the pager shows Paris at item 2.
        Preference.addAddress(app, AppHost.place("Paris", 48.8566, 2.3522));
        MainActivity home = openHome();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(AppHost.await(() -> title(home).equals("Paris") && !shown(home, R.id.tvTemperature).isEmpty()));
        // The location service's broadcast reloads the list of places.
        app.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        // The broadcast's reload runs on the main looper; this gives it time before waiting for
        // data again.
        AppHost.run(500);
        assertTrue(AppHost.await(() -> !shown(home, R.id.tvTemperature).isEmpty()));
        // After the reload the pager stays on the same place instead of jumping to another item.
        assertEquals("Paris", title(home));
    }

    @Test
    public void homeFetchesTheMoreAppsList() {
        // The launch alone starts the fetch; nothing on screen is touched.
        launch();
        assertTrue(AppHost.await(() -> !SharedPreference.getString(app, "MORE_APPS_INFO", "").isEmpty()));
        // The server's list is stored as package names joined by commas.
        assertEquals("com.example.compass,com.example.flashlight,com.example.qrscanner", SharedPreference.getString(app, "MORE_APPS_INFO", ""));
    }

    @Test
    public void proPromptShowsOnTheThirdLaunchThenEveryFifthUntilTurnedOff() {
        // Launch counter at 1: the next launch shows nothing, the one after shows the prompt.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 1);
        launch();
        assertEquals(null, shownDialog(R.string.lbl_get_pro_version_title));
        launch();
        MaterialDialog pro = shownDialog(R.string.lbl_get_pro_version_title);
        // The negative button only postpones, so the disable flag stays false.
        click(pro.getActionButton(DialogAction.NEGATIVE));
        assertTrue(!SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));

        // Jumped to 9 so the next launch is the tenth, another prompting launch.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
        MainActivity tenth = launch();
        click(prompt(R.string.lbl_get_pro_version_title).getActionButton(DialogAction.POSITIVE));
        // The positive button opens the store entry for this package name with ".pro" appended.
        assertEquals("market://details?id=" + app.getPackageName() + ".pro", shadowOf(tenth).getNextStartedActivity().getDataString());
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));
        // 14 puts the next launch on the every-fifth schedule, so the missing dialog shows the
        // disable flag at work.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 14);
        launch();
        assertEquals(null, shownDialog(R.string.lbl_get_pro_version_title));
    }

    @Test
    public void newsAsksForTheOverlayPermissionUntilCancelledTwice() {
        // Package name and key name are joined with no separator.
        String cancels = "com.mibetec.live.weather.forecast.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION";
        launch();
        // The first launch does not ask; the second does.
        assertEquals(null, shownDialog(R.string.lbl_description_today_weather_news_permission));
        MainActivity second = launch();
        click(prompt(R.string.lbl_description_today_weather_news_permission).getActionButton(DialogAction.POSITIVE));
        // The positive button opens the overlay settings screen, the same action
        // RuntimePermissions uses.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(second).getNextStartedActivity().getAction());
        launch();
        click(prompt(R.string.lbl_description_today_weather_news_permission).getActionButton(DialogAction.NEGATIVE));
        launch();
        // Two negative answers on two launches bring the cancel count to 2.
        click(prompt(R.string.lbl_description_today_weather_news_permission).getActionButton(DialogAction.NEGATIVE));
        assertEquals(2, SharedPreference.getInt(app, cancels, 0));
        launch();
        // After two cancels the prompt stops for good and the news feature stays off.
        assertEquals(null, shownDialog(R.string.lbl_description_today_weather_news_permission));
        assertTrue(!WeatherNewsHelper.isWeatherNewsEnabled(app));
    }

    @Test
    public void offlineTheNetworkDialogLeadsToSettingsAndGoesWhenTheNetworkIsBack() {
        Preference.addAddress(app, AppHost.place("Tokyo", 35.6762, 139.6503));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline from launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity home = launch();
        AlertDialog offline = shownDialog(R.string.msg_network_setttings);
        click(offline.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent wifi = shadowOf(home).getNextStartedActivity();
        // The positive button opens Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        // Coming back from settings while still offline shows a fresh dialog, not the old one.
        shadowOf(home).receiveResult(wifi, 0, null);
        AlertDialog again = shownDialog(R.string.msg_network_setttings);
        // shownDialog returns the newest match, so identity tells the two dialogs apart.
        assertTrue(again != offline);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast is what tells the activity the network is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Recovery means the dialog is gone and the weather loads without any further input.
        assertTrue(AppHost.await(() -> !again.isShowing() && !shown(home, R.id.tvTemperature).isEmpty()));
        assertEquals("Tokyo", title(home));
    }

    @Test
    public void gpsOffOnTheFirstRunLeadsToTheLocationSettings() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // Marks this run as the first, which is when the GPS prompt appears.
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, app);
        Address before = AppHost.place("Somewhere", 1, 1);
        PreferenceHelper.saveObjectSPR(before, "KEY_OBJECT_ADDRESS", app);
        AppHost.placeDevice(21.0285, 105.8542);
        LocationManager location = app.getSystemService(LocationManager.class);
        // Permission and a location are present, but the GPS provider is off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity home = launch();
        AlertDialog gps = shownDialog(R.string.msg_gps_settings);
        click(gps.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(home).getNextStartedActivity();
        // The positive button opens the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is turned on before the result arrives, so the result handler finds it on and
        // detection goes ahead.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(home).receiveResult(settings, 0, null);
        // Detection then completes with the device's place as the title.
        assertTrue(AppHost.await(() -> title(home).equals("Hanoi, Vietnam")));
    }

    @Test
    public void backLeavesThroughTheRatePromptThenTheExitDialogThenAtOnce() {
        // One key-down event is reused for each back press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        MainActivity first = launch();
        // The first back press shows the rate prompt instead of leaving.
        first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        android.app.AlertDialog rate = shownDialog(R.string.lbl_rate_message);
        click(rate.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The activity finishes after the click, not inside it, so looper time runs before the
        // check.
        AppHost.run(500);
        assertTrue(first.isFinishing());

        MainActivity second = launch();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = shownDialog(R.string.msg_exit_app);
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        click(exit.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.run(500);
        assertTrue(second.isFinishing());

        MainActivity third = launch();
        third.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With the rate prompt answered and the exit dialog turned off, back finishes at once.
        assertTrue(third.isFinishing());
    }

    @Test
    public void receiversTickTheClockFollowTheLockAndRestartOnALocaleChange() {
        Preference.addAddress(app, AppHost.place("Tokyo", 35.6762, 139.6503));
        // The controller is kept so the activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity home = controller.get();
        assertTrue(AppHost.await(() -> !shown(home, R.id.tvTemperature).isEmpty()));
        TextView clock = page(home).findViewById(R.id.tvHour);
        // Cleared so the tick's effect can be seen.
        clock.setText("");
        // TIME_TICK makes the page write the clock again.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.run(100);
        assertTrue(clock.getText().length() > 0);

        // The lock-screen setting on is what the unlock broadcast's icon update reads.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        app.sendBroadcast(new Intent("com.forecast.dailyforecast.unlock"));
        AppHost.run(100);
        ImageView lock = home.findViewById(R.id.iv_lock_home);
        // The icon is identified by the resource it was created from.
        assertEquals(R.drawable.ic_lock_home, shadowOf(lock.getDrawable()).getCreatedFromResId());

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppHost.run(100);
        // The test recreates the activity itself, after the locale broadcast has run.
        MainActivity recreated = controller.recreate().get();
        Intent restart = shadowOf(recreated).getNextStartedActivity();
        // The restart intent clears the task, so the app starts again in the new language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(recreated.isFinishing());
    }
}
