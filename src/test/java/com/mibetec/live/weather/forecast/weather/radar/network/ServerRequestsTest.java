/*
 * Calls LocationRequester and WeatherRequester directly against the server from
 * StandInServer.start() and checks what reaches their RequestCallback. The shared callback writes
 * each outcome into reply: either the response text or "error " plus the code. answer() clears
 * reply, runs the request and waits until reply is set, so each test reads exactly one outcome.
 * stopServer finishes pending work before closing the server.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The app's request code against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String reply;
    /**
     * Both callback paths write to the same string field, so one assertion can check either a
     * response or an error code.
     */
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
        AppHost.finishWork();
        server.close();
    }

    private String answer(Runnable request) throws InterruptedException {
        // Cleared first so the wait cannot be satisfied by an earlier request's result.
        reply = null;
        request.run();
        // The await result is not checked. If no callback arrives in time, answer returns null and
        // the caller's assertion fails.
        AppHost.await(() -> reply != null);
        return reply;
    }

    @Test
    public void anIpLookupWithAStaleKeyIsReportedAsAnError() throws Exception {
        PreferenceHelper.saveApiKeyFindLocation(context, "stale-key");
        // With "stale-key" saved as the lookup key, location detection must report error code
        // -101.
        assertEquals("error -101", answer(() -> new LocationRequester(callback).detectLocation(context)));
    }

    @Test
    public void aForecastThatDoesNotComeInTimeIsCancelledAndReportedOnce() throws Exception {
        List<String> errors = new ArrayList<>();
        // Records every callback in order, so a second report of the same failure would show up as
        // an extra entry.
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
        // The socket is bound on loopback with a backlog of one and never accepted from.
        // http.proxyPort is pointed at it so the forecast request gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            requester.getWeatherData(48.8566, 2.3522, 0);
            AppHost.run(11000); // past the requester's own 10 s
            // After 11000 ms, the requester's time-out has reported exactly once, with code -101
            // and an empty message.
            assertEquals(Collections.singletonList("-101 "), errors);
            Thread.sleep(6000); // past Volley's 5 s socket time-out: a request left running would report now
            AppHost.run(100);
            // The list must be unchanged after the longer wait, so the cancelled request adds no
            // second report.
            assertEquals(Collections.singletonList("-101 "), errors);
        }
    }
}
