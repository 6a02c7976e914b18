// Stand-in for Play services' ConnectionResult (the client needs the Play services app, which no machine here has).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
