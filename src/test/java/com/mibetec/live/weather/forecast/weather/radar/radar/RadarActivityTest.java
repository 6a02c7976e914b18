/*
 * Opens MainActivity with Chicago saved and KEY_REMEMBER set, then opens the radar from the
 * drawer. It checks the first loaded URL and place name, that the page shows only after each load
 * finishes, switching to the wind layer, and the offline case. openHome also starts the server and
 * opens the click gate. closeHome takes the activity through pause, stop and destroy before
 * finishing work and closing the server.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;


import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The weather radar, opened from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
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
        // Gives the home screen time to load before the drawer is used.
        AppHost.run(1000);
    }

    @After
    public void closeHome() throws Exception {
        home.pause().stop().destroy();
        AppHost.finishWork();
        server.close();
    }

    @Test
    public void radarOpensAtTheShownPlaceAndSwitchesItsLayer() {
        // drawerFragment is a static field of MainActivity, read here directly to reach the
        // drawer's radar entry.
        MainActivity.drawerFragment.getView().findViewById(R.id.llWeatherRadar).performClick();
        IntentForResult open = shadowOf(home.get()).getNextStartedActivityForResult();
        // The radar must be started for a result with request code 888.
        assertEquals(888, open.requestCode);
        // Built from the captured intent, so the radar receives the place the home screen passed.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, open.intent).setup().get();
        WebView page = radar.findViewById(R.id.web_view_radar);
        // The first URL carries the shown place's latitude and longitude, the radar overlay and
        // the mm metric.
        assertEquals("https://radar.weatherapp.example/en/radar-mobile?lat=41.8781&lng=-87.6298&overlay=radar&metric=mm",
                shadowOf(page).getLastLoadedUrl());
        assertEquals("Chicago, Illinois, United States", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());

        // each page loaded, the first and a later one the page leads to, shows once it has finished
        WebViewClient client = shadowOf(page).getWebViewClient();
        for (String url : new String[] {shadowOf(page).getLastLoadedUrl(), "https://radar.weatherapp.example/en/radar-mobile/next"}) {
            // onPageStarted must hide the page, and onPageFinished followed by a short run must
            // show it again, both for the first URL and for a later one.
            client.onPageStarted(page, url, null);
            assertEquals(View.INVISIBLE, page.getVisibility());
            client.onPageFinished(page, url);
            AppHost.run(100);
            assertEquals(View.VISIBLE, page.getVisibility());
        }

        List<String> calls = new ArrayList<>();
        // Swaps in a recorder so every URL given to onPageStarted, including javascript: calls, is
        // kept in order.
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                calls.add(url);
            }
        });
        shadowOf(page).performSuccessfulPageLoadClientCallbacks(); // from here on each load reaches the client
        radar.findViewById(R.id.iv_drop_menu).performClick();
        AppHost.run(100);
        RecyclerView types = radar.findViewById(R.id.rv_drop_menu);
        // The third layer in the menu, index 2, is the one the assertions below expect to be wind.
        types.getChildAt(2).findViewById(R.id.view_type_radar_item).performClick();
        radar.findViewById(R.id.btn_radar_reload).performClick();
        AppHost.run(100);
        // The chosen layer is saved as "wind", and the label shows the wind string.
        assertEquals("wind", PreferenceHelper.getRadarType(app));
        assertEquals(radar.getString(R.string.radar_type_wind), ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        String overlay = "javascript:W.store.set('overlay', 'wind')", metric = "javascript:W.overlays.wind.setMetric('km/h')";
        // After the layer is chosen and the page reloaded, the recorder holds, in order: the wind
        // overlay and km/h metric calls, a setView to the place's coordinates, then the overlay
        // and metric calls again.
        assertEquals(Arrays.asList(overlay, metric, "javascript:W.maps.setView([41.8781,-87.6298])", overlay, metric), calls);

        // offline, the menu of layers stays shut
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        radar.findViewById(R.id.iv_drop_menu).performClick();
        AppHost.run(100);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // Offline, tapping the menu shows the network_not_found toast and the layer menu stays
        // hidden.
        assertNotEquals(View.VISIBLE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }
}
