package com.mibetec.live.weather.forecast.weather.radar.radar;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.base.Presenter;
import com.mibetec.live.weather.forecast.weather.radar.models.AppSettings;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

/**
 * Pushes unit settings to the radar screen, then passes the address name to the view.
 */
public class RadarPresenter extends Presenter<RadarView> {
    private Context context;
    private String addressName = "";

    private double latitude = 0;
    private double longitude = 0;
    private int zoomLevel = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    private AppSettings settings;

    /**
     * latitude and longitude must not be null, because they are unboxed into primitive fields.
     */
    RadarPresenter(Context context, String addressName, Double latitude, Double longitude) {
        this.context = context;
        this.addressName = addressName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void loadData() {
        // Settings are sent before the address name, so the view has its units first.
        loadSettings();
        sendAddressName();
    }

    private void sendAddressName() {
        // A null addressName sends nothing, and any exception from the view call is logged, not
        // thrown.
        try {
            if (addressName != null) {
                getView().showAddressName(addressName);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) temperatureUnit = "F";
        else temperatureUnit = "C";

        // The wind unit falls back to the Kmh name when none is stored.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) {
            getView().showSettings(settings);
        }
    }
}
