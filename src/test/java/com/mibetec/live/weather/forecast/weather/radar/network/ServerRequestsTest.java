package com.mibetec.live.weather.forecast.weather.radar.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation.CurrentLocation;
import com.mibetec.live.weather.forecast.weather.radar.models.LocationNetwork;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.AppIntents;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The app's request code against the stand-in server (stubs/server), for two places. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String reply;
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onSuccess(RequestTag requestTag, String response, String extra) {
            reply = response;
        }

        @Override
        public void onError(RequestTag requestTag, int errorCode, String errorMessage) {
            reply = "error " + errorCode;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private String answer(Runnable request) throws InterruptedException {
        reply = null;
        request.run();
        AppHost.await(() -> reply != null);
        return reply;
    }

    @Test
    public void forecastsOfTwoPlacesDifferAndADayComesWithItsHours() throws Exception {
        WeatherRequester requester = new WeatherRequester(callback);
        WeatherEntity hanoi = WeatherUtils.parseWeather(answer(() -> requester.getWeatherData(21.0285, 105.8542, 0)));
        WeatherEntity paris = WeatherUtils.parseWeather(answer(() -> requester.getWeatherData(48.8566, 2.3522, 0)));
        assertEquals("Asia/Ho_Chi_Minh", hanoi.getTimezone());
        assertEquals("Europe/Paris", paris.getTimezone());
        assertEquals(48, paris.getHourly().getData().size());
        assertEquals(8, paris.getDaily().getData().size());
        assertNotEquals(hanoi.getCurrently().getTemperature(), paris.getCurrently().getTemperature(), 0.01);

        long tomorrow = paris.getDaily().getData().get(1).getTime();
        WeatherEntity day = WeatherUtils.parseWeather(answer(() -> requester.requestWeatherHourly(48.8566, 2.3522, tomorrow)));
        assertEquals(24, day.getHourly().getData().size());
        assertEquals(tomorrow, day.getHourly().getData().get(0).getTime());
        assertEquals(tomorrow, day.getCurrently().getTime());
    }

    @Test
    public void currentPlaceComesFromTheIpLookupWithTheKeyTheProxyGives() throws Exception {
        LocationNetwork place = new Gson().fromJson(answer(() -> new LocationRequester(callback).detectLocation(context)), LocationNetwork.class);
        assertEquals("US", place.country_code);
        assertEquals("New York", place.getCity());
        assertEquals(-74.006, place.getLongitude(), 1e-4);

        PreferenceHelper.saveApiKeyFindLocation(context, "stale-key");
        assertEquals("error -101", answer(() -> new LocationRequester(callback).detectLocation(context)));
    }

    @Test
    public void geocoderNamesTwoPlacesAndFindsThemByName() throws Exception {
        NetworkClient client = new NetworkClient();
        CurrentLocation hanoi = new Gson().fromJson(answer(() -> client.requestWithCallbacks(UrlBuilder.buildGeocodeUrl(21.03, 105.85),
                "GET_ADDRESS_FROM_LAT_LNG", true, callback, RequestTag.ADDRESS_DETAILS)), CurrentLocation.class);
        CurrentLocation paris = new Gson().fromJson(answer(() -> client.requestWithCallbacks(UrlBuilder.buildGeocodeUrl(48.85, 2.35),
                "GET_ADDRESS_FROM_LAT_LNG", true, callback, RequestTag.ADDRESS_DETAILS)), CurrentLocation.class);
        assertEquals("Hanoi, Vietnam", hanoi.getResults().get(0).getFormatted_address());
        assertEquals("Paris, Île-de-France, France", paris.getResults().get(0).getFormatted_address());
        assertEquals("FR", paris.getResults().get(0).address_components.get(2).short_name);

        ResponseListener listener = (success, response) -> reply = String.valueOf(response);
        CurrentLocation found = new Gson().fromJson(answer(() -> client.requestString(UrlBuilder.buildAddressGeocodeUrl("são p"),
                "SEARCH_ADDRESS", true, listener)), CurrentLocation.class);
        assertEquals("São Paulo, Brazil", found.getResults().get(0).getFormatted_address());
        CurrentLocation none = new Gson().fromJson(answer(() -> client.requestString(UrlBuilder.buildAddressGeocodeUrl("Atlantis"),
                "SEARCH_ADDRESS", true, listener)), CurrentLocation.class);
        assertEquals(0, none.getResults().size());
    }

    @Test
    public void moreAppsListReachesTheDrawersMoreAppsLink() throws Exception {
        new MoreAppsRequester(context).fetchMoreApps();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppHost.await(() -> {
            AppIntents.openMoreApps(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && String.valueOf(next.getData()).contains("com.example.compass");
        }));
    }

    @Test
    public void aForecastThatDoesNotComeInTimeIsCancelledAndReportedOnce() throws Exception {
        List<String> errors = new ArrayList<>();
        WeatherRequester requester = new WeatherRequester(new RequestCallback() {
            @Override
            public void onSuccess(RequestTag requestTag, String response, String extra) {
                errors.add("answer");
            }

            @Override
            public void onError(RequestTag requestTag, int errorCode, String errorMessage) {
                errors.add(errorCode + " " + errorMessage);
            }
        });
        requester.setCityName("Paris");
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            requester.getWeatherData(48.8566, 2.3522, 0);
            AppHost.run(11000); // past the requester's own 10 s
            assertEquals(Collections.singletonList("-101 "), errors);
            Thread.sleep(6000); // past Volley's 5 s socket time-out: a request left running would report now
            AppHost.run(100);
            assertEquals(Collections.singletonList("-101 "), errors);
        }
    }
}
