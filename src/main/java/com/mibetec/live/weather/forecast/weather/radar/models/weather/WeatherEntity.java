package com.mibetec.live.weather.forecast.weather.radar.models.weather;

import java.io.Serializable;

/**
 * A forecast answer (Dark Sky shape, US units, times in seconds, offset in hours), parsed by Gson
 * under the JSON names. updatedTime (ms) and addressFormatted are the app's own, set before it is
 * cached.
 */
public class WeatherEntity implements Serializable {
    private String timezone = "";
    private String offset = "0";
    private Currently currently;
    private Hourly hourly = new Hourly();
    private Daily daily = new Daily();
    private long updatedTime;
    private String addressFormatted;

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
