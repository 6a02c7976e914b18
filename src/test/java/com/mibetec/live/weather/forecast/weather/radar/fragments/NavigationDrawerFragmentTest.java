/*
 * Tests the home screen's navigation drawer and the toolbar's lock button against a built
 * MainActivity. Before each test it starts StandInServer, calls AppHost.openClickGate, and saves
 * Chicago and the returning-user flag. It then builds the home screen and waits until the current
 * page shows weather text. Drawer views are reached through the static
 * MainActivity.drawerFragment. Started activities and services are read from the application's
 * Robolectric shadow. Teardown destroys the screen, runs AppHost.finishWork and closes the server.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.news.ScreenService;
import com.mibetec.live.weather.forecast.weather.radar.news.WeatherNewsHelper;
import com.mibetec.live.weather.forecast.weather.radar.service.NotificationService;
import com.mibetec.live.weather.forecast.weather.radar.service.ServiceLockScreen;
import com.mibetec.live.weather.forecast.weather.radar.widget_guide.AppWidgetsGuideActivity;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetProviderTrans;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The home screen's drawer: its rows, its toggles, the unit settings, and the lock button of the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<MainActivity> home;

    @Before
    public void openHome() throws Exception {
        server = StandInServer.start();
        AppHost.openClickGate();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Preference.addAddress(app, AppHost.place("Chicago, Illinois, United States", 41.8781, -87.6298));
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Either word from the server's summary shows that the current page has drawn its weather.
        AppHost.await(() -> AppHost.screenText(page()).contains("Clear") || AppHost.screenText(page()).contains("Partly"));
    }

    @After
    public void closeHome() throws Exception {
        home.pause().stop().destroy();
        AppHost.finishWork();
        server.close();
    }

    private View page() {
        ViewPager pager = home.get().findViewById(R.id.pager);
        View page = pager.getAdapter() == null ? null : ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // Falls back to the pager itself while there is no adapter or the page fragment has no
        // view yet, so screenText always gets a view.
        return page == null ? pager : page;
    }

    private View drawer(int id) {
        return MainActivity.drawerFragment.getView().findViewById(id);
    }

    private Intent clickRow(int id) {
        drawer(id).performClick();
        AppHost.run(600);
        // Clicked rows start their activities through the application, so they are read from the
        // application's shadow after a 600 ms run.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The services started (or stopped) since the last call. */
    private List<String> services(boolean stopped) {
        List<String> names = new ArrayList<>();
        // Drains the shadow's queue until it returns null. Calling it and ignoring the result
        // therefore clears earlier entries, and the next call sees only new ones.
        for (Intent intent; (intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private int lockIcon() {
        // The resource id the lock icon was created from tells which state the toolbar shows.
        return shadowOf(((ImageView) home.get().findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockButtonOfTheToolbarAsksForTheOverlayThenTurnsTheLockScreenOnAndOff() {
        // Clears stopped services left by setup, so the final check sees only this test's stop.
        services(true);
        home.get().findViewById(R.id.ll_lock_home).performClick();
        Intent ask = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // Without the overlay permission, the lock button only asks for it, and the setting stays
        // off.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, delivering RESULT_OK to the pending request turns the lock
        // screen on everywhere: setting, icon, drawer toggle and service.
        shadowOf(home.get()).receiveResult(ask, android.app.Activity.RESULT_OK, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, lockIcon());
        assertTrue(((ToggleButton) drawer(R.id.tg_lock_screen)).isChecked());
        assertTrue(services(false).contains(ServiceLockScreen.class.getName()));

        home.get().findViewById(R.id.ll_lock_home).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_unlock_home, lockIcon());
        assertFalse(((ToggleButton) drawer(R.id.tg_lock_screen)).isChecked());
        assertTrue(services(true).contains(ServiceLockScreen.class.getName()));
    }

    @Test
    public void drawerRowsOpenWhatTheyName() {
        assertEquals("Version 8.00", ((TextView) drawer(R.id.tv_version)).getText().toString());
        ViewPager pager = home.get().findViewById(R.id.pager);
        pager.setCurrentItem(2);
        drawer(R.id.llHome).performClick();
        // The Home row brings the pager back to page 1, the Chicago page.
        assertEquals(1, pager.getCurrentItem());

        assertEquals(Intent.ACTION_CHOOSER, clickRow(R.id.llShare).getAction());
        assertEquals("market://details?id=" + app.getPackageName(), clickRow(R.id.llRate).getDataString());
        // The first package in the comma-separated MORE_APPS_INFO list. It must not be empty, or
        // the link checked below would have no package name.
        String firstApp = SharedPreference.getString(app, "MORE_APPS_INFO", "").split(",")[0];
        assertFalse(firstApp.isEmpty());
        assertEquals("market://details?id=" + firstApp, clickRow(R.id.llMoreApp).getDataString());
        assertEquals("market://details?id=" + app.getPackageName() + ".pro", clickRow(R.id.ll_get_full_version).getDataString());
        Intent report = clickRow(R.id.ll_report_problem);
        assertEquals("mailto:feedback@mail.example", report.getDataString());
        // The subject is the resource text followed by " 8.00", matching the version label above.
        assertEquals(app.getString(R.string.report_incorrect_st) + " 8.00", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.feedback_mail_sub_str) + " 8.00", clickRow(R.id.llfeedback).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void drawerTogglesSaveTheirSettingsAndStartOrStopTheirWork() {
        // With overlays already allowed, the lock toggle turns on at once instead of asking.
        ShadowSettings.setCanDrawOverlays(true);
        ComponentName widget = new ComponentName(app, WidgetProviderTrans.class);
        // Binds widget id 7 to WidgetProviderTrans, so the broadcast checked below has a widget to
        // reach.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, widget);
        services(false);
        // Each of the six toggles starts off and is clicked once, turning its setting on.
        for (int id : new int[] {R.id.tgTemperature, R.id.tg_time_format_menu, R.id.tg_alarm, R.id.tg_notifi_ongoing, R.id.tg_lock_screen, R.id.tg_hide_bg}) {
            drawer(id).performClick();
        }
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // tg_alarm is the toggle that writes KEY_NOTIFICATION.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", app));
        assertEquals(R.drawable.ic_lock_home, lockIcon());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> widget.equals(sent.getComponent())));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Both alarms are gone once tg_alarm and tg_notifi_ongoing are turned off again below.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(services(false).containsAll(Arrays.asList(ServiceLockScreen.class.getName(), NotificationService.class.getName())));

        // off again: the alarms go; the lock screen and the news ask first, "Keep" keeps, "Turn off" stops
        drawer(R.id.tg_alarm).performClick();
        drawer(R.id.tg_notifi_ongoing).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        drawer(R.id.tg_lock_screen).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        // Keep leaves both the toggle and the setting on.
        assertTrue(((ToggleButton) drawer(R.id.tg_lock_screen)).isChecked());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Clears earlier stops, so the check below sees only what the news toggle stops.
        services(true);
        drawer(R.id.tg_daily_weather_news).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Turn off disables the daily news and stops ScreenService.
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(app));
        assertTrue(services(true).contains(ScreenService.class.getName()));

        // with the app's notifications blocked the daily toggle only says so
        shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        drawer(R.id.tg_alarm).performClick();
        // Nothing is saved and no alarm is set; the toast is the only effect.
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void pick(int row, int item) {
        ((DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(row).performClick();
        AppHost.run(200);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(item).performClick();
    }

    @Test
    public void unitSettingsSaveTheUnitsAndTheOpenPageRedrawsInThem() {
        drawer(R.id.ll_unit_settings).performClick();
        AppHost.run(600);
        // Item 3 of the distance list saves Knot under WIND_SPEED_UNIT. Item 1 of the pressure
        // list gives inHg and item 1 of the precipitation list gives in.
        pick(R.id.rl_distance_format, 3);
        pick(R.id.rl_pressure_format, 1);
        pick(R.id.rl_precipitation_format, 1);
        // The temperature toggle is looked up from the dialog's root view, the one holding
        // btn_done.
        View dialog = ((DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btn_done).getRootView();
        dialog.findViewById(R.id.tg_temperature).performClick();
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // The ongoing notification is turned on and started services cleared, so that Done's
        // restart of NotificationService shows up alone.
        services(false);
        dialog.findViewById(R.id.btn_done).performClick();
        assertTrue(services(false).contains(NotificationService.class.getName()));
        AppHost.run(300);

        assertNull(home.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        // Done closes only the dialog; the home screen stays open.
        assertFalse(home.get().isFinishing());
        assertEquals("Knot", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", ""));
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", ""));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        View page = page();
        assertEquals("F", ((TextView) page.findViewById(R.id.tvTypeTemperature)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.tv_rain_probability)).getText().toString().endsWith(app.getString(R.string.distance_knot)));
        assertTrue(((TextView) page.findViewById(R.id.tvPressure)).getText().toString().endsWith(" inHg"));
        assertTrue(((TextView) page.findViewById(R.id.tvPrecipitation)).getText().toString().endsWith(" in"));
        assertTrue(((ToggleButton) drawer(R.id.tgTemperature)).isChecked());
    }

    @Test
    public void widgetGuideShowsTheSixteenWidgetsAndWalksThroughItsSteps() {
        Intent open = clickRow(R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class.getName(), open.getComponent().getClassName());
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class, open).setup().get();
        android.support.v7.widget.RecyclerView cards = guide.findViewById(R.id.rv_app_widgets);
        // The guide lists 16 widget cards. Tapping the first opens its steps at step 0.
        assertEquals(16, cards.getAdapter().getItemCount());
        AppHost.run(100);
        cards.getChildAt(0).findViewById(R.id.card_view).performClick();
        AppHost.run(100);
        assertTrue(AppHost.screenText(guide.findViewById(R.id.pager_widget_guide)).contains(guide.getString(R.string.lbl_guide_app_widgets_step_0)));
        for (int step = 0; step < 3; step++) {
            guide.findViewById(R.id.ll_next_page).performClick();
            AppHost.run(100);
        }
        // After three Next taps, the button reads the closing label instead of Next.
        assertEquals(guide.getString(R.string.lbl_ok_got_it), ((TextView) guide.findViewById(R.id.tv_next_guide)).getText().toString());
        guide.findViewById(R.id.ll_next_page).performClick();
        AppHost.run(100);
        // The fourth tap closes the steps, which removes the Next button from the screen.
        assertNull(guide.findViewById(R.id.ll_next_page));
    }
}
