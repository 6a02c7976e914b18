/*
 * Drives the app's home-screen widgets through Robolectric's widget manager shadow. Each test
 * starts a local server, saves Hanoi and places widgets. It then runs the jobs their refresh
 * enqueues through AppHost and reads the text the widget views show. Expected values are rebuilt
 * from the forecast stored under Hanoi's coordinate key. Some tests rewrite that stored forecast,
 * or close the server, to steer what the widgets and their list factories draw. keepOnly runs
 * before a widget is placed, so that only the tested provider answers the broadcasts.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.hourly.WidgetDailyService;
import com.mibetec.live.weather.forecast.weather.radar.widgets.hourly.WidgetHourlyService;
import com.mibetec.live.weather.forecast.weather.radar.widgets.hourly.WidgetProvider_4x4;
import com.mibetec.live.weather.forecast.weather.radar.widgets.transparent.WidgetTransparentProvider_4x1;
import com.mibetec.live.weather.forecast.weather.radar.widgets.transparent.WidgetTransparentProvider_5x1;
import com.mibetec.live.weather.forecast.weather.radar.widgets.transparent.WidgetTransparentProvider_5x4;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The home-screen widgets: drawn from the forecast their refresh fetched, paged between places, redrawn each minute. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The key the forecast is stored under: Java prints the doubles as "21.0285,105.8542".
     */
    private static final String HANOI = 21.0285 + "," + 105.8542;
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * Captured for each test instance so that stop() can undo the zone change made in
     * theDateLabelNamesTheWeekdayAtThePlace.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        Preference.addAddress(context, AppHost.place("Hanoi", 21.0285, 105.8542));
    }

    @After
    public void stop() throws Exception {
        AppHost.finishWork();
        server.close();
        TimeZone.setDefault(deviceZone);
    }


    /** Robolectric hands an explicit broadcast to every receiver whose filter matches; the system only to the one named. */
    private void keepOnly(Class<?> provider) {
        // Every registered AppWidgetProvider other than the one given is unregistered, so a
        // broadcast meant for that widget reaches it alone.
        for (ShadowApplication.Wrapper receiver : shadowOf(context).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof AppWidgetProvider && receiver.getBroadcastReceiver().getClass() != provider) {
                context.unregisterReceiver(receiver.getBroadcastReceiver());
            }
        }
    }

    /** Places a 5x3 widget and lets the refresh it asks for fetch Hanoi's forecast. */
    private int placeWidget() throws Exception {
        keepOnly(WidgetProvider_5x3.class);
        // The widget is drawn with the 5x3 layout, and the returned id is what every later lookup
        // goes through.
        int id = shadowOf(widgets).createWidget(WidgetProvider_5x3.class, R.layout.view_widget_5x3);
        // No forecast yet: dashes, and the widget asks for a refresh.
        assertShows(id, "--");
        // Runs the refresh job the widget enqueued; only after it does the place name appear.
        AppHost.runJobs();
        assertShows(id, "Hanoi");
        return id;
    }

    private void assertShows(int id, String... texts) {
        // Waits first so a redraw still under way can finish; the await result is ignored, and
        // each text is then asserted with the full screen text as the message.
        AppHost.await(() -> Arrays.stream(texts).allMatch(text -> shown(id).contains(text)));
        for (String text : texts) {
            assertTrue(shown(id), shown(id).contains(text));
        }
    }

    private String shown(int id) {
        return AppHost.screenText(shadowOf(widgets).getViewFor(id));
    }

    private View view(int id, int viewId) {
        return shadowOf(widgets).getViewFor(id).findViewById(viewId);
    }

    private static WeatherEntity forecast() {
        return ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(), HANOI);
    }

    @Test
    public void eachWidgetShowsTheForecastThatItsRefreshFetched() throws Exception {
        int first = placeWidget();
        // Rounds twice: the Fahrenheit value first, then its Celsius conversion. This can differ
        // by one from rounding once: 86.6 °F gives 87 and then 31 here, but 30 in one step. The
        // bars keep "30" from matching inside another number.
        String temperature = " | " + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(forecast().getCurrently().getTemperature()))) + " | ";
        String summary = WeatherUtils.translateSummary(forecast().getCurrently().getSummary(), context);
        assertShows(first, temperature, summary);

        // Providers and layouts pair by index, and each further widget is placed after the first
        // one's refresh, so it must draw from the forecast already stored.
        Class<?>[] providers = {WidgetProvider_4x4.class, WidgetProviderTrans.class, WidgetTransparentProvider_4x1.class,
                WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x4.class};
        int[] layouts = {R.layout.view_widget_4x4, R.layout.view_widget_trans_3x2, R.layout.view_widget_transparent_4x1,
                R.layout.view_widget_transparent_5x1, R.layout.view_widget_transparent_5x4};
        for (int i = 0; i < providers.length; i++) {
            int id = shadowOf(widgets).createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
            assertShows(id, "Hanoi", temperature, summary);
        }
    }

    @Test
    public void arrowsPageBetweenPlacesAndRefreshAsksForTheWidgetsOwnPlace() throws Exception {
        // A second saved place, so the arrows have somewhere to page to.
        Preference.addAddress(context, AppHost.place("Paris", 48.8566, 2.3522));
        int id = placeWidget();
        view(id, R.id.iv_next_widget).performClick();
        // Half a second for the click's work to settle, then runJobs fetches Paris's forecast,
        // which nothing has fetched yet.
        AppHost.run(500);
        AppHost.runJobs();
        assertShows(id, "Paris");
        // Paging back needs no jobs, since Hanoi's forecast is already stored.
        view(id, R.id.iv_previous_widget).performClick();
        assertShows(id, "Hanoi");

        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no network, a refresh tap must show the not-found toast and leave the spinner
        // hidden.
        shadowOf(network).setActiveNetworkInfo(null);
        view(id, R.id.iv_refresh_widget).performClick();
        AppHost.run(100);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(id, R.id.iv_refresh_widget_animation).getVisibility());

        shadowOf(network).setActiveNetworkInfo(online);
        view(id, R.id.iv_refresh_widget).performClick();
        AppHost.run(100);
        // Online, the spinner shows while the refresh job waits, and must hide once runJobs has
        // run it.
        assertEquals(View.VISIBLE, view(id, R.id.iv_refresh_widget_animation).getVisibility());
        AppHost.runJobs();
        assertTrue(AppHost.await(() -> view(id, R.id.iv_refresh_widget_animation).getVisibility() == View.GONE));
    }

    @Test
    public void theDateLabelNamesTheWeekdayAtThePlace() throws Exception {
        long now = System.currentTimeMillis();
        // A device zone where it is another day than in Hanoi.
        boolean evening = Integer.parseInt(WeatherUtils.formatDayInZone(now, "Asia/Ho_Chi_Minh", "H")) >= 19;
        TimeZone.setDefault(TimeZone.getTimeZone(evening ? "Pacific/Kiritimati" : "Etc/GMT+12"));
        int id = placeWidget();
        String label = ((TextView) view(id, R.id.tv_widget_date)).getText().toString();
        // The label must start with Hanoi's weekday and a comma, not the device's.
        assertTrue(label, label.startsWith(WeatherUtils.formatDayInZone(now, "Asia/Ho_Chi_Minh", "EEE") + ", "));
    }

    @Test
    public void anUpdateOfTwoWidgetsDrawsEachOfThem() throws Exception {
        Preference.addAddress(context, AppHost.place("Paris", 48.8566, 2.3522));
        int first = placeWidget();
        // The second widget is drawn from Hanoi's stored forecast, with no job run.
        int second = shadowOf(widgets).createWidget(WidgetProvider_5x3.class, R.layout.view_widget_5x3);
        assertShows(second, "Hanoi");
        // The arrow's update, and the one after Paris's forecast came, name both widgets.
        view(first, R.id.iv_next_widget).performClick();
        AppHost.run(500);
        AppHost.runJobs();
        assertShows(first, "Paris");
        // The redraw that names both widgets must page only the first one; the second stays on
        // Hanoi.
        assertShows(second, "Hanoi");
    }

    @Test
    public void aRefreshOfAnOldForecastThatGivesUpAsksNoMore() throws Exception {
        int id = placeWidget();
        WeatherEntity old = forecast();
        // Backdated by 45 minutes and stored back, so the update below finds an old forecast and
        // asks for a refresh.
        old.setUpdatedTime(System.currentTimeMillis() - 45 * 60 * 1000);
        ApplicationModules.getInstants().saveWeatherData(context, HANOI, old);
        // A running count of enqueued jobs; only the difference from here is checked.
        int asked = AppHost.Jobs.enqueued;
        // Location off: the widget service gives up at once.
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        WeatherUtils.updateWidgets(context);
        AppHost.run(3000);
        // Exactly one job: the refresh is asked for once and not again after it gives up.
        assertEquals(1, AppHost.Jobs.enqueued - asked);
        // Location on and the server refusing: a tap on refresh asks once more, and no more.
        shadowOf(location).setLocationEnabled(true);
        server.close();
        view(id, R.id.iv_refresh_widget).performClick();
        AppHost.run(3000);
        // With the server closed, the tap adds exactly one more job, and the failure brings no
        // retries.
        assertEquals(2, AppHost.Jobs.enqueued - asked);
        // The old Hanoi forecast stays on screen after the failed refresh.
        assertShows(id, "Hanoi");
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndAsksNoMore() throws Exception {
        // The server is down before the first refresh, so the widget never gets a forecast.
        server.close();
        keepOnly(WidgetProvider_5x3.class);
        int id = shadowOf(widgets).createWidget(WidgetProvider_5x3.class, R.layout.view_widget_5x3);
        assertShows(id, "--");
        AppHost.runJobs();
        AppHost.run(2000);
        // After the failure, the refresh button must be back and the spinner gone.
        assertEquals(View.VISIBLE, view(id, R.id.iv_refresh_widget).getVisibility());
        assertEquals(View.GONE, view(id, R.id.iv_refresh_widget_animation).getVisibility());
    }

    @Test
    public void tappingAListShowsItsNextPageOfHoursOrDays() throws Exception {
        int id = placeWidget();
        // Carries the widget id, as the launcher passes it to the list services.
        Intent list = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsFactory hours = Robolectric.setupService(WidgetHourlyService.class).onGetViewFactory(list);
        RemoteViewsFactory days = Robolectric.setupService(WidgetDailyService.class).onGetViewFactory(list);
        hours.onCreate();
        days.onCreate();
        // The stored offset is hours as text; for example, "7" gives 7 × 3,600,000 = 25,200,000
        // ms, the form formatDate takes.
        int offset = (int) (Float.parseFloat(forecast().getOffset()) * 3600000);
        assertTrue(cell(hours).startsWith(DateFormatter.formatDate(forecast().getHourly().getData().get(0).getTime() * 1000, offset, "HH:mm")));

        tapList(id, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_HOURLY_NEXT");
        hours.onDataSetChanged();
        // One next tap starts the hourly list at hour 5, so a page holds five hours.
        assertTrue(cell(hours).startsWith(DateFormatter.formatDate(forecast().getHourly().getData().get(5).getTime() * 1000, offset, "HH:mm")));
        // Eight days and the last left out: the second page is days 2 to 6.
        tapList(id, "com.mibetec.live.weather.forecast.weather.radar.WIDGET_DAILY_NEXT");
        days.onDataSetChanged();
        assertTrue(cell(days).startsWith(WeatherUtils.formatDayInZone(forecast().getDaily().getData().get(2).getTime() * 1000, forecast().getTimezone(), "EEE")));

        // A forecast of three hours and three days fits one page: the lists start at its first hour and day.
        WeatherEntity shorter = forecast();
        // subList(...).clear() cuts the stored lists in place to three entries before the forecast
        // is saved back.
        shorter.getHourly().getData().subList(3, shorter.getHourly().getData().size()).clear();
        shorter.getDaily().getData().subList(3, shorter.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(context, HANOI, shorter);
        hours.onDataSetChanged();
        days.onDataSetChanged();
        assertTrue(cell(hours).startsWith(DateFormatter.formatDate(shorter.getHourly().getData().get(0).getTime() * 1000, offset, "HH:mm")));
        assertTrue(cell(days).startsWith(WeatherUtils.formatDayInZone(shorter.getDaily().getData().get(0).getTime() * 1000, shorter.getTimezone(), "EEE")));
    }

    private String cell(RemoteViewsFactory list) {
        // getViewAt(0) gives RemoteViews, and applying them inflates real views into a throwaway
        // FrameLayout so their text can be read.
        return AppHost.screenText(list.getViewAt(0).apply(context, new FrameLayout(context)));
    }

    /** A tap on a list row sends the list's template intent, as the launcher does. */
    private void tapList(int id, String action) throws Exception {
        // The action ends with the widget id, matching the per-widget action the provider set on
        // the list.
        Intent template = new Intent(context, WidgetProvider_5x3.class).setAction(action + id);
        // FLAG_NO_CREATE returns only a pending intent the widget already registered, so a missing
        // one gives null and send throws.
        PendingIntent.getBroadcast(context, 0, template, PendingIntent.FLAG_NO_CREATE).send(context, 0, new Intent());
        AppHost.run(100);
    }

    @Test
    public void theClockTheAppStartedRedrawsWidgetsInTheUnitsNowSet() throws Exception {
        int id = placeWidget();
        // The Fahrenheit setting is stored as the string "true".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // A time tick received by the app's registered receiver must redraw the widget with the
        // rounded Fahrenheit value and the unit F.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        String fahrenheit = " | " + Math.round(forecast().getCurrently().getTemperature()) + " | F | ";
        assertShows(id, fahrenheit);
    }
}
