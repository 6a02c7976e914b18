/*
 * Checks runtime permissions through ContextCompat from a single app-wide instance that is created
 * lazily, and asks for the phone-state permission through ActivityCompat. The checks answer at
 * once. The request's answer arrives later in the activity's permission callback, so callers read
 * it there or check again.
 */
package com.mibetec.live.weather.forecast.weather.radar.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    private static PermissionHelper instance;

    public static synchronized PermissionHelper getInstance() {
        // The instance is created on the first call, and the method is synchronized so that two
        // threads can't make two instances.
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    private boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Asks only when context is an Activity; the answer comes back under request code 1010.
     */
    public void requestPhoneStatePermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
        }
    }

    public boolean hasLocationPermission(Context context) {
        // Both fine and coarse location must be granted; either one alone gives false.
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
