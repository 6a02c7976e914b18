// Stand-in for Play services' fused location provider (the client needs the Play services app, which no
// machine here has): hands on to Android's LocationManager. The best enabled provider for the request's
// priority gives its last known location at once (if it has one) and then its next ones, up to the request's
// number of updates, on the main looper, while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null)
            return;
        final int numUpdates = request.numUpdates;
        android.location.LocationListener relay = new android.location.LocationListener() {
            int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected())
                    delivered = numUpdates;
                else if (delivered++ < numUpdates)
                    listener.onLocationChanged(location);
                if (delivered >= numUpdates)
                    manager.removeUpdates(this);
            }
        };
        Location last = manager.getLastKnownLocation(provider);
        if (last != null)
            new android.os.Handler(Looper.getMainLooper()).post(() -> relay.onLocationChanged(last));
        if (last == null || numUpdates > 1)
            manager.requestLocationUpdates(provider, request.interval, 0, relay, Looper.getMainLooper());
    }
}
