// Stand-in for Play services' LocationServices (the client needs the Play services app, which no machine here
// has).
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
