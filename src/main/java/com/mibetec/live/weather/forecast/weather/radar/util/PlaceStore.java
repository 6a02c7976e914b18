/*
 * Keeps reverse-geocoded places in preferences through PreferenceHelper as one JSON list, along
 * with the country code and the famous-city list. Each save reads the whole list, edits it and
 * writes it back. savePlace is synchronized so that two saves can't drop each other's entry, while
 * getPlace reads without that lock. A place matches only when both coordinate strings are equal,
 * so callers must format the coordinates the same way.
 */
package com.mibetec.live.weather.forecast.weather.radar.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.FamousCity;
import com.mibetec.live.weather.forecast.weather.radar.models.GeoPlace;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Places found by reverse geocoding, kept by their four-decimal coordinates, and the famous cities.
 */
public final class PlaceStore {
    /**
     * A Gson type token for the stored list, since ArrayList<GeoPlace>.class can't be written and
     * the element type would be lost to erasure.
     */
    private static final Type PLACES = new TypeToken<ArrayList<GeoPlace>>() {
    }.getType();

    private static ArrayList<GeoPlace> getPlaces(Context context) {
        ArrayList<GeoPlace> places = (ArrayList<GeoPlace>) PreferenceHelper.getObjectSPR("KEY_GEO_PLACES", PLACES, context);
        // With no list stored yet, this gives an empty list that can be changed, so savePlace can
        // append to it.
        return places == null ? new ArrayList<GeoPlace>() : places;
    }

    /**
     * Replaces a place saved before at the same coordinates.
     */
    public static synchronized void savePlace(Context context, GeoPlace place) {
        ArrayList<GeoPlace> places = getPlaces(context);
        // When no place matches, remove(null) removes nothing unless the list holds a null, so a
        // new place is simply appended.
        places.remove(find(places, place.latitude, place.longitude));
        places.add(place);
        PreferenceHelper.saveObjectSPR(places, "KEY_GEO_PLACES", context);
    }

    private static GeoPlace find(List<GeoPlace> places, String lat4, String lng4) {
        for (GeoPlace place : places) {
            if (place.latitude.equals(lat4) && place.longitude.equals(lng4)) {
                return place;
            }
        }
        return null;
    }

    public static GeoPlace getPlace(Context context, String lat4, String lng4) {
        return find(getPlaces(context), lat4, lng4);
    }

    public static void saveCountryCode(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY_CODE", country, context);
    }

    /**
     * json is a list of FamousCity; anything else stores nothing.
     */
    public static void saveFamousCities(Context context, String json) {
        try {
            List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
            }.getType());
            // Gson gives null for null or empty json, so such input leaves the stored list
            // untouched.
            if (cities != null) {
                PreferenceHelper.saveObjectSPR(cities, "KEY_FAMOUS_CITIES", context);
            }
        } catch (JsonParseException e) {
            DebugLog.loge(e);
        }
    }
}
