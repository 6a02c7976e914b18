/*
 * Serializable saved address with an id, a formatted address text and a Geometry, all behind
 * accessors, plus a public current-address flag, country and city. The two-argument constructor
 * sets only the text and the ad-view flag and leaves geometry null. Any caller that reads
 * getGeometry on such an entry must expect null.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    private int id;
    private String formatted_address;
    private Geometry geometry;

    private boolean isAdView = false;


    /**
     * When true, the weather news card takes its clock from the device's time zone rather than
     * from the forecast's zone.
     */
    public boolean isCurrentAddress = false;

    public String country = "";

    public String city = "";


    public Address() {
    }


    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
