/*
 * Base fragment that gives the request, error and weather-update callbacks empty bodies, so each
 * subclass overrides only the ones it handles. onCreate registers the fragment with six notifiers
 * in WeatherConstants, and onDestroy removes it from the same six. Updates therefore reach a
 * fragment only between those two calls. The preference readers and the toast go through shared
 * activity instances rather than the fragment's own host.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.activities.BaseActivity;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.FragmentHolder;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.current.CurrentWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.hourly.HourlyWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.daily.DailyWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.alert.AlertListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.touch.ItemTouchListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar.RadarListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, RequestCallback,
        CurrentWeatherListener,
        HourlyWeatherListener,
        DailyWeatherListener,
        AlertListener,
        ItemTouchListener,
        RadarListener {

    /**
     * Set once, when the fragment object is constructed, from the static
     * MainActivity.getInstance2(). Subclasses call showBackgroundOnly on it.
     */
    public MainActivity activity = MainActivity.getInstance2();

    private FragmentHolder fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentHolder = new FragmentHolder(this);
        // Register with the shared update helpers
        WeatherConstants.temperatureUnitNotifier.addListener(this);
        WeatherConstants.windSpeedUnitNotifier.addListener(this);
        WeatherConstants.clockNotifier.addListener(this);
        WeatherConstants.pressureUnitNotifier.addListener(this);
        WeatherConstants.backgroundNotifier.addListener(this);
        WeatherConstants.precipitationUnitNotifier.addListener(this);
    }


    @Override
    public void onDestroy() {

        // Removal mirrors the six registrations in onCreate. The order differs, but every notifier
        // is released before super.onDestroy() runs.
        WeatherConstants.temperatureUnitNotifier.removeListener(this);
        WeatherConstants.windSpeedUnitNotifier.removeListener(this);
        WeatherConstants.clockNotifier.removeListener(this);
        WeatherConstants.pressureUnitNotifier.removeListener(this);
        WeatherConstants.precipitationUnitNotifier.removeListener(this);
        WeatherConstants.backgroundNotifier.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestTag key, String result, String cacheKey) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestTag key, int errorCode, String message) {

    }

    @Override
    public Context getContext() {
        // Every getContext() call (preferences, strings, the casts to AppCompatActivity) gets the shared
        // BaseActivity.getInstance() object rather than a per-fragment value.
        return BaseActivity.getInstance();
    }

    @Override
    public void refreshWind() {

    }

    @Override
    public void updateTimeText() {

    }

    @Override
    public void onUnitsChanged() {

    }

    @Override
    public void updateDateText() {

    }

    @Override
    public void updatePressureText() {

    }

    @Override
    public void updatePrecipitationText() {

    }

    @Override
    public void updateSunTimes() {

    }

    @Override
    public void updateBackground() {

    }

    public boolean is12HourFormat() {
        // The setting is stored as a string. Boolean.parseBoolean gives true only for "true"
        // (ignoring case), so any other value, including null, means false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isBackgroundHidden() {
        // Unlike the other two flags, this one is stored as a real boolean and read through
        // getBooleanSPR.
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    public boolean isFahrenheit() {
        // Uses the same string parse as is12HourFormat, so any value other than "true" gives
        // false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public void showToast(String message) {
        // Uses MainActivity.getInstance2() as the context instead of getContext(). The "" +
        // concatenation turns a null message into the text "null" before it reaches makeText.
        Toast.makeText(
                MainActivity.getInstance2()
                , "" + message, Toast.LENGTH_LONG).show();

    }

}
