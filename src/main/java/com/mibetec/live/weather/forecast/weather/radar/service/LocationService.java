/*
 * Finds the device's current position, turns it into a stored address and broadcasts the outcome.
 * Work queued through enqueueWork connects a Google Play services location client, asks for a
 * single high-accuracy fix, and passes that fix to FetchAddressIntentService. If that gives no
 * address, a network geocoding request is tried instead. Results, good or bad, end in a broadcast
 * on one shared action, and the overridden sendBroadcast releases the latch that onHandleWork
 * waits on, so a work item lasts until a result arrives or 30 s pass. A provider-change receiver
 * restarts the lookup when GPS is switched on.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mibetec.live.weather.forecast.weather.radar.network.NetworkClient;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.UrlBuilder;
import com.mibetec.live.weather.forecast.weather.radar.util.PlaceStore;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation.AddressLocation;
import com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation.Components;
import com.mibetec.live.weather.forecast.weather.radar.models.CurrentLocation.CurrentLocation;
import com.mibetec.live.weather.forecast.weather.radar.models.GeoPlace;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Geometry;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for the API client, the fused location provider and both network
 * callback styles, so all results come back into this instance's fields.
 */
public class LocationService extends JobIntentService implements Response.ErrorListener, RequestCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Most recent fix from onLocationChanged. Its coordinates are stored with each resolved
     * address, and the address receiver drops results while it is null.
     */
    protected Location lastLocation;
    /**
     * True from requestAddress until the address receiver answers. While it is set, each new
     * client connection starts the address lookup again.
     */
    protected boolean addressRequested;
    private Context context;
    private GoogleApiClient googleApiClient;
    private PreferenceHelper preferenceHelper;
    private LocationResultReceiver resultReceiver;
    /**
     * Created for each work item in onHandleWork on the worker thread and counted down from
     * callbacks on the main thread, hence volatile. It is null until the first work item, so
     * broadcasts sent before that release nothing.
     */
    private volatile CountDownLatch located;

    public LocationService() {
        addressRequested = false;

        preferenceHelper = new PreferenceHelper();
    }

    /**
     * Queues the intent under the fixed job id 104654. Exceptions from enqueueing are printed and
     * dropped, so the caller gets no sign of failure.
     */
    public static void enqueueWork(final Context context, final Intent intent) {

        try {
            enqueueWork(context, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        // The Handler is bound to the thread running onCreate, so address results from
        // FetchAddressIntentService are delivered there, not on the worker thread.
        resultReceiver = new LocationResultReceiver(new Handler());

        connectApiClient();

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // service instance.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));

    }

    /**
     * Builds the client only when Play services report SUCCESS. Otherwise googleApiClient stays
     * null and refreshLocation reports failure. The client is built but not connected here.
     */
    protected synchronized void connectApiClient() {

        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            //avoid error
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Restarts the location cycle: dropping any connection and connecting again leads to
     * onConnected, which requests a fresh fix. With no client it broadcasts failure at once, which
     * also ends onHandleWork's wait.
     */
    private void refreshLocation() {

        disconnectApiClient();

        if (googleApiClient == null) {
            connectApiClient();
        }

        if (googleApiClient != null)
            googleApiClient.connect();
        else
            sendLocationFailureBroadcast();
    }

    private void disconnectApiClient() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command also begins a location refresh before the base class handles the
        // intent.
        refreshLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistered here to match the registration in onCreate; a receiver left registered on a
        // destroyed service would be leaked.
        unregisterReceiver(providerReceiver);
        disconnectApiClient();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        located = new CountDownLatch(1);
        refreshLocation();
        // The work ends when this returns, and onDestroy then disconnects the client, so it waits
        // for the location broadcast; none within 30 s is a failure.
        try {
            if (!located.await(30, TimeUnit.SECONDS))
                sendLocationFailureBroadcast();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Every broadcast this service sends, success or failure, passes through here and releases the
     * current onHandleWork wait. Counting down a latch already at zero has no effect, so later
     * broadcasts change nothing.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        if (located != null)
            located.countDown();
    }

    /**
     * Runs after connect succeeds. Without permission no fix is requested, so the work item ends
     * only through another broadcast or the timeout. Any exception is swallowed.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (context != null) {
            try {
                if (hasLocationPermission(context)) {
                    LocationRequest locationRequest = LocationRequest.create();

                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(180000L);
                    locationRequest.setFastestInterval(30000L);
                    // Only one fix per connection. Each further update needs another
                    // refreshLocation. Intervals are 180000 ms = 3 min and 30000 ms = 30 s.
                    locationRequest.setNumUpdates(1);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }

                // Resumes an address lookup still pending when the client reconnected; it uses
                // lastLocation as it stands, not the fix just requested.
                if (addressRequested) {
                    requestAddress();
                }
            } catch (Exception e) {
                //avoid error
            }
        }
    }

    /**
     * Returns true only when both fine and coarse location are granted; if either is missing the
     * result is false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED || hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reconnects straight away; the next onConnected then requests a new fix.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }


    /**
     * Sends the plain action without DETECT_LOCATION, the same intent a success sends, which also
     * releases the onHandleWork wait.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectApiClient();

        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Each fix replaces lastLocation and starts a new address lookup; null fixes are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;

            requestAddress();
        }
    }

    /**
     * On any provider change: if GPS is on, the whole lookup restarts; otherwise the address is
     * looked up again for the last known fix, if one exists.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                refreshLocation();
            } else {
                onProvidersChanged();
            }
        }
    };

    private void onProvidersChanged() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Any exception while reading the provider state yields false.
     */
    public boolean isGpsEnabled() {
        boolean gps_enabled = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled;

    }

    /**
     * Network geocoding for the given coordinates, used as a fallback; the reply arrives in
     * onSuccess or onError under ADDRESS_DETAILS. With no network nothing is sent and no broadcast
     * follows, so onHandleWork waits out its 30 s.
     */
    private void fetchAddressFromLatLng(double latitude, double longitude) {
        try {
            if (WeatherUtils.isNetworkAvailable(this)) {
                NetworkClient requestClient = new NetworkClient();
                String url = UrlBuilder.buildGeocodeUrl(latitude, longitude);
                requestClient.requestWithCallbacks(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestTag.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
            //avoid error
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        sendLocationFailureBroadcast();
    }

    @Override
    public void onSuccess(RequestTag requestTag, String response, String extra) {
        // Replies for other tags, or with empty response, are ignored with no broadcast.
        if (requestTag == RequestTag.ADDRESS_DETAILS && response != null && !response.isEmpty()) {

            CurrentLocation currentLocation = parseCurrentLocation(response);

            // A reply that fails to parse or holds no results counts as a failure.
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                sendLocationFailureBroadcast();

            } else {
                try {

                    // Only the first result is used. The shown text follows the user's
                    // full-address setting, while the GeoPlace below also keeps the short form.
                    String fullAddress = currentLocation.getResults().get(0).getFormatted_address();
                    String shortAddress = formatAddress(currentLocation.getResults().get(0));
                    String shownAddress = WeatherUtils.isShowFullAddress(context) ? fullAddress : shortAddress;

                    Address address = new Address();
                    Geometry geometry = new Geometry(
                            new com.mibetec.live.weather.forecast.weather.radar.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())
                    );
                    address.setFormatted_address(shownAddress);
                    address.setGeometry(geometry);
                    address.isCurrentAddress = true;

                    // Saved under KEY_OBJECT_ADDRESS, the same key the FetchAddressIntentService
                    // path writes, so whichever path answers last decides the stored address. Only
                    // this path also flags current weather for update.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    /*handle when has address*/
                    onAddressResolved();
                    sendBroadcast(new Intent("com.droidteam.weather.location.service"));

                    /*save to place store*/
                    DecimalFormat dcf = new DecimalFormat("#.####");
                    GeoPlace place = new GeoPlace();
                    // "#.####" keeps at most four decimals and drops trailing zeros: 21.0285123
                    // becomes "21.0285" and 21.5 becomes "21.5".
                    place.latitude = dcf.format(lastLocation.getLatitude());
                    place.longitude = dcf.format(lastLocation.getLongitude());
                    place.full_address_name = shownAddress;
                    place.short_address_name = shortAddress;
                    PlaceStore.savePlace(this, place);

                } catch (Exception e) {
                    sendLocationFailureBroadcast();
                }
            }
        }
    }


    /**
     * Builds a short label from the address components: a component typed
     * administrative_area_level_1 is appended as is, and a country component is appended after ",
     * ". For components Ontario then Canada the result is "Ontario, Canada"; with neither present
     * it is the empty string. A null argument gives "", and an exception, such as a null component
     * list, falls back to the full formatted address.
     */
    private String formatAddress(AddressLocation addressLocation) {

        if (addressLocation == null) {
            return "";
        }
        try {

            StringBuilder addressBuilder = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1"))
                    addressBuilder.append(components.get(i).long_name);
                if (components.get(i).types.contains("country"))
                    addressBuilder.append(", ").append(components.get(i).long_name);

            }
            return addressBuilder.toString().trim();

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return addressLocation.getFormatted_address();
    }

    @Override
    public void onError(RequestTag requestTag, int statusCode, String errorMessage) {
        // Network errors for other tags are ignored; only the address request ends in a failure
        // broadcast.
        if (requestTag == RequestTag.ADDRESS_DETAILS) {
            sendLocationFailureBroadcast();
        }
    }

    /**
     * Failures reported through this method use the shared action plus DETECT_LOCATION=false,
     * which lets receivers tell them apart from a success.
     */
    private void sendLocationFailureBroadcast() {
        Intent failureIntent = new Intent("com.droidteam.weather.location.service");
        failureIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(failureIntent);
    }

    /**
     * Parses in two steps, text to JsonObject and then to CurrentLocation; any parse exception
     * gives null, which onSuccess treats as a failure.
     */
    private CurrentLocation parseCurrentLocation(String content) {
        CurrentLocation currentLocation;

        try {
            Gson gson = new Gson();
            JsonObject rootObject = gson.fromJson(content, JsonObject.class);
            currentLocation = gson.fromJson(rootObject, new TypeToken<CurrentLocation>() {
            }.getType());

        } catch (Exception e) {
            currentLocation = null;
        }

        return currentLocation;
    }

    /**
     * Marks the lookup as pending before starting it, so a reconnect in onConnected repeats it
     * until the receiver answers.
     */
    public void requestAddress() {
        addressRequested = true;
        startAddressService();
    }

    /**
     * Passes the result receiver and lastLocation to FetchAddressIntentService, which answers
     * through LocationResultReceiver.onReceiveResult. Start failures are swallowed and leave
     * addressRequested set.
     */
    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.mibetec.live.weather.forecast.weather.radar.RECEIVER", resultReceiver);
            intent.putExtra("com.mibetec.live.weather.forecast.weather.radar.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);

        } catch (Exception e) {
            //avoid error
        }
    }

    /**
     * Refreshes the widgets, then schedules notification updates if the ongoing-notification
     * setting is on.
     */
    public void onAddressResolved() {
        /*handle when has address*/
        WeatherUtils.updateWidgets(context);

        //start notification
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotification();
        }
    }

    /**
     * Sets a repeating RTC_WAKEUP alarm that starts NotificationService every 30 minutes
     * (1,800,000 ms) from now, and also starts it once at once. FLAG_CANCEL_CURRENT with request
     * code 0 cancels any earlier matching PendingIntent before a new one is made.
     */
    private void scheduleNotification() {
        Intent alarmIntent = new Intent(this, NotificationService.class);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long interval = AlarmManager.INTERVAL_HALF_HOUR;
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), interval, pendingIntent);

        startService(new Intent(this, NotificationService.class));

    }

    /**
     * Receives FetchAddressIntentService's answer on the Handler given in onCreate. Result code 0
     * with a non-empty address counts as success; any other code, or an empty address, falls back
     * to the network geocoder.
     */
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            addressRequested = false;

            // The address string or an error message
            // sent from the intent service.
            String addressOutput = resultData.getString("com.mibetec.live.weather.forecast.weather.radar.RESULT_DATA_KEY");

            // With no fix there are no coordinates to store or geocode, so the result is dropped
            // and no broadcast is sent.
            if (lastLocation != null) {

                if (resultCode == 0) {

                    if (addressOutput != null && !addressOutput.isEmpty()) {

                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(
                                new com.mibetec.live.weather.forecast.weather.radar.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()))
                        );
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        // Here the broadcast goes out before the widget update, the reverse of the
                        // order in onSuccess.
                        sendBroadcast(new Intent("com.droidteam.weather.location.service"));

                        onAddressResolved();

                    } else {
                        fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }

                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                }

            }
        }
    }

}
