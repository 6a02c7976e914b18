/*
 * Turns the Location in the intent into an address string and sends it to the caller's
 * ResultReceiver. Geocoder is asked for one result. Its lines are joined into a full name and a
 * short name built from the last two lines, and one of them is sent with code 0, depending on
 * WeatherUtils.isShowFullAddress. Both names are then saved in PlaceStore under coordinates
 * rounded to four decimals. When geocoding yields nothing or a step throws, reverseGeocodeFallback
 * looks up the saved place for the same rounded coordinates and sends its name with code 0, or "No
 * address found" with code 1.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.mibetec.live.weather.forecast.weather.radar.util.PlaceStore;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from the intent in onHandleIntent; sendResult reads it, so it must be assigned before
     * any result is sent.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Location location = null;
            try {
                // With no location extra, location stays null; the resulting exception reaches the
                // outer catch, the fallback's own exception is ignored, and the receiver gets
                // nothing.
                location = intent.getParcelableExtra("com.mibetec.live.weather.forecast.weather.radar.LOCATION_DATA_EXTRA");
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.mibetec.live.weather.forecast.weather.radar.RECEIVER");

                List<Address> addressList = null;
                try {
                    // Geocoder I/O or argument errors leave addressList null, which routes to the
                    // saved-place fallback.
                    addressList = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException ioException) {
                }
                // Rounding to at most four decimals makes the save key match the lookup key in
                // reverseGeocodeFallback; for example, 12.345678 becomes "12.3457".
                DecimalFormat decimalFormat = new DecimalFormat("#.####");

                if (addressList == null || addressList.size() == 0) {
                    reverseGeocodeFallback(location);
                    return;
                } else {
                    Address address = addressList.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortFragments = new ArrayList<>();

                    try {
                        // getMaxAddressLineIndex is -1 when there are no lines, so the loop adds
                        // nothing; an exception keeps the lines read so far.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {

                    }
                    String fullAddressName = "";
                    String shortAddressName = "";
                    try {
                        // The short name keeps only the last two address lines
                        if (addressFragments.size() >= 2) {
                            shortFragments.add(addressFragments.get(addressFragments.size() - 2));
                            shortFragments.add(addressFragments.get(addressFragments.size() - 1));
                        }

                        fullAddressName = TextUtils.join(", ", addressFragments);
                        // With fewer than two lines the short name is empty: a single line "Main
                        // St" gives full name "Main St" and an empty short name.
                        shortAddressName = TextUtils.join(", ", shortFragments);
                        // The result is sent before the place is saved, so if savePlace throws,
                        // the catch runs the fallback and the receiver may get a second result.
                        if (!WeatherUtils.isShowFullAddress(this)) {
                            sendResult(0, shortAddressName);
                        } else {
                            sendResult(0, fullAddressName);
                        }


                        // Both names are stored so the fallback can later serve whichever one the
                        // display setting asks for.
                        GeoPlace place = new GeoPlace();
                        place.latitude = decimalFormat.format(location.getLatitude());
                        place.longitude = decimalFormat.format(location.getLongitude());
                        place.full_address_name = fullAddressName;
                        place.short_address_name = shortAddressName;
                        PlaceStore.savePlace(this, place);

                    } catch (Exception e) {
                        try {
                            reverseGeocodeFallback(location);
                        } catch (Exception ignored) {
                        }
                    }
                }

            } catch (Exception e) {
                try {
                    reverseGeocodeFallback(location);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Serves a place saved earlier for the same rounded coordinates when live geocoding gives
     * nothing; code 0 carries a name, code 1 means none was found.
     */
    private void reverseGeocodeFallback(Location location) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        GeoPlace place = PlaceStore.getPlace(this, decimalFormat.format(location.getLatitude()), decimalFormat.format(location.getLongitude()));

        if (place != null) {
            if (!WeatherUtils.isShowFullAddress(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    /**
     * Puts the message under RESULT_DATA_KEY; in this class, code 0 carries an address and code 1
     * the not-found message.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.mibetec.live.weather.forecast.weather.radar.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
