/*
 * Refreshes the weather shown in app widgets for one saved address, as queued background work.
 * startRefresh enqueues an intent. onHandleWork looks up the address by its ADDRESS_ID extra and
 * posts refreshForAddress to the main-thread handler, because that method starts AsyncTasks.
 * refreshForAddress either redraws the widgets at once, asks for a location fix, or runs
 * LatLngWeatherTask, which reads cached weather and requests new data when the cache is missing or
 * 30 minutes old. Replies reach onSuccess and onError, which pass them to LocationUpdateTask or
 * WeatherTask; these save the key or give it up in WidgetPreferences, then redraw the widgets.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Geometry;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.LocationNetwork;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.network.LocationRequester;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.WeatherRequester;
import com.mibetec.live.weather.forecast.weather.radar.util.PermissionHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends JobIntentService implements RequestCallback {

    private LocationRequester locationHelper;
    /**
     * Created while the service is constructed, so on the main thread; anything posted to it runs
     * there, which is where AsyncTask.execute is called.
     */
    private Handler handler = new Handler();
    private Context context;
    /**
     * The last address loaded in onHandleWork; it is set before the post, so updateWidget reads
     * this same address.
     */
    private Address address;
    LatLngWeatherTask latLngWeatherTask = null;
    WeatherTask weatherTask = null;
    /**
     * Only one LocationUpdateTask is kept; onSuccess cancels the running one before starting the
     * next, whatever tag either reply carries.
     */
    private WidgetService.LocationUpdateTask locationTask;
    private WeatherRequester weatherRequester;

    /**
     * Any exception from enqueueing is printed and swallowed, so the caller gets no sign of
     * failure; 114 is the job id handed to JobIntentService.
     */
    public static void startRefresh(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetService.class, 114, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Runs on JobIntentService's worker thread; an intent without extras, without the refresh
        // key or without ADDRESS_ID does nothing.
        if (intent==null || intent.getExtras() == null) return;
        try {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("com.mibetec.live.weather.forecast.weather.radarWIDGET_REFRESH")) {
                String addressId = extras.getString("ADDRESS_ID");
                if(addressId!=null){
                    address = ApplicationModules.getAddressByID(this,addressId);
                    // Posting moves refreshForAddress to the main thread, and onHandleWork returns
                    // without waiting for it.
                    handler.post(() -> refreshForAddress(address));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Both requesters are given this service, which implements RequestCallback.
        locationHelper = new LocationRequester(this);
        weatherRequester = new WeatherRequester(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }

    private void updateWidget() {
        try {
            // Uses the address field, not a parameter. A null address or geometry throws here, and
            // the catch then skips updateWidgets too. The key is given up as in WeatherTask.
            String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (!WidgetPreferences.widgetAddressKeys.contains(key)) WidgetPreferences.widgetAddressKeys.add(key);
            WidgetPreferences.clearRefreshing(key);
            WeatherUtils.updateWidgets(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // refresh widget..
    public void refreshForAddress(Address address) {
        // if network not available..
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            // Offline or without an address, the widgets are only redrawn from stored data and the
            // refreshing state is cleared.
            updateWidget();
            return;
        }

        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
        // Without a location provider the refresh stops at a redraw, even for an address that
        // already has coordinates.
        if (!WeatherUtils.isLocationProviderAvailable(context)) {
            updateWidget();
        } else if (address.isCurrentAddress && address.getGeometry() == null) {
            locationHelper.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                LocationService.enqueueWork(context, new Intent(context, LocationService.class));
            }

        } else {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // multiple concurrent request not allowed..
            if (latLngWeatherTask != null) latLngWeatherTask.cancel(true);

            // The key is built from the doubles' string form, e.g. lat 40.5 and lng -3.25 give
            // "40.5,-3.25"; WeatherUtils.buildLocationKey uses the same format.
            String key = lat + "," + lng;
            // The task reads the cache under this key on a worker thread and decides in
            // onPostExecute whether to call the network.
            latLngWeatherTask = new WidgetService.LatLngWeatherTask(this, key, lat, lng);
            latLngWeatherTask.execute("");
        }
    }

    /**
     * Location and weather replies both land here, and parsing and saving happen off the main
     * thread in LocationUpdateTask. The widgets are redrawn at once, before that task has saved
     * anything.
     */
    @Override
    public void onSuccess(RequestTag tag, String result, String id) {
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new WidgetService.LocationUpdateTask(tag, this, result, id);
        locationTask.execute("");

        WeatherUtils.updateWidgets(context);
    }

    /**
     * Parses in two steps, from text to JsonObject and then to LocationNetwork; any parse
     * exception is printed and null is returned, which the caller's try block absorbs.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        LocationNetwork locationNetwork = null;
        try {
            final Gson gson = new Gson();
            JsonObject rootObject = gson.fromJson(response, JsonObject.class);
            locationNetwork = gson.fromJson(rootObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationNetwork;
    }

    /**
     * Only weather failures are handled; failures for other tags are dropped. The error message is
     * what WeatherTask takes as its key, both for the cache lookup and for widgetAddressKeys.
     */
    @Override
    public void onError(RequestTag tag, int errorCode, String errorMessage) {
        if (tag.equals(RequestTag.WEATHER_REQUEST)) {
            if (weatherTask != null) weatherTask.cancel(true);
            weatherTask = new WeatherTask(this, errorMessage);
            weatherTask.execute("");
        }

    }

    // ===============================================================================
    private class WeatherTask extends AsyncTask<String, String, WeatherEntity> {
        private String addressKey;
        private Context context;

        public WeatherTask(Context context, String addressId) {
            this.context = context;
            this.addressKey = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            return loadWeather(args);
        }

        protected WeatherEntity loadWeather(String... args) {
            // doInBackground calls this on a worker thread, so the cache read stays off the main
            // thread.
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onWeatherLoaded(weatherEntity);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // The given-up key goes into widgetAddressKeys, so widgets ask no more for it, with or
            // without a cached entry. A refresh tap or a successful fetch in LocationUpdateTask
            // removes it.
            if (!WidgetPreferences.widgetAddressKeys.contains(addressKey)) WidgetPreferences.widgetAddressKeys.add(addressKey);
            WidgetPreferences.clearRefreshing(addressKey);
            // Uses the service's context field, not the task's copy; here both hold the service.
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    }

    // ===============================================================================
    private class LocationUpdateTask extends AsyncTask<String, String, Boolean> {
        private String response;
        /**
         * For a weather reply this is the id passed to onSuccess, which is used as the cache key.
         */
        private String addressKey;
        private Context appContext;
        private RequestTag requestType;
        private WeatherEntity weather = null;

        LocationUpdateTask(RequestTag requestType, Context context, String response, String addressKey) {
            this.requestType = requestType;
            this.response = response;
            this.addressKey = addressKey;
            this.appContext = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchData(strings);
        }

        protected Boolean fetchData(String... strings) {
            // A tag other than these two does nothing and still returns true.
            if (requestType.equals(RequestTag.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeather(response);
                // If parsing fails and weather is null, nothing in this block runs, so the
                // refreshing flag and widgetAddressKeys keep their state.
                if (weather != null) {
                    // LatLngWeatherTask compares this timestamp with its 30-minute limit; the
                    // entry is saved only when addressKey is non-null.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    // save data...
                    if (addressKey != null)
                        ApplicationModules.getInstants().saveWeatherData(context, addressKey, weather);

                    WidgetPreferences.clearRefreshing(addressKey);
                    if (WidgetPreferences.widgetAddressKeys.contains(addressKey))
                        WidgetPreferences.widgetAddressKeys.remove(addressKey);
                }
            } else if (requestType.equals(RequestTag.CURRENT_LOCATION_IP)) {
                // Null when the reply did not parse; the getCity call below then throws into the
                // catch.
                LocationNetwork locationNetwork = parseLocationNetwork(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    // City A and country B give "A,B", with no space after the comma.
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    // When parsing failed, geometry is never set, so refreshForAddress takes its
                    // current-location branch and asks for a fix again; a throw from the save
                    // calls leaves geometry set but still replaces the formatted address.
                    address.setFormatted_address(appContext.getString(R.string.txt_advertisement));
                }
                // This runs on the task's worker thread, so the refresh is posted to the service's
                // handler, as onHandleWork does.
                handler.post(() -> refreshForAddress(address));
            }
            // The result is not inspected, because onFinished is empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFinished(result);
        }

        protected void onFinished(Boolean result) {
        }
    }

    // ===============================================================================
    private class LatLngWeatherTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        /**
         * The cache key, built by refreshForAddress from the same coordinates.
         */
        private String locationKey;
        private double latitude;
        private double longitude;

        public LatLngWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            return loadWeather(args);
        }

        protected WeatherEntity loadWeather(String... args) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onWeatherLoaded(weatherEntity);
        }

        /**
         * Both coordinates must be non-zero, so a point exactly on the equator or the prime
         * meridian gets neither a request nor a redraw. For example, data updated 40 minutes ago
         * is 2,400,000 ms old, which is at least 1,800,000, so it is fetched again; at 10 minutes,
         * 600,000 ms, the widgets are only redrawn.
         */
        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // network call....
            if (latitude != 0 && longitude != 0) {
                // cached data older than 30 minutes is requested again
                if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) {
                    // setCityName gets the same "lat,lng" text as the cache key; this task ends
                    // once the request is made.
                    weatherRequester.setCityName(latitude + "," + longitude);
                    weatherRequester.getWeatherDataHourly(latitude, longitude, 0L);
                } else {
                    // just update the widgets
                    WidgetPreferences.clearRefreshing(WeatherUtils.buildLocationKey(latitude, longitude));
                    // The widgets redraw one second after the refresh state is cleared, on the
                    // thread that ran onPostExecute.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetService.this.context);
                        }
                    }, 1000);
                }
            }
        }
    }

}
