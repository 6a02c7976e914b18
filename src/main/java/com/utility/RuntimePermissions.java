/*
 * Static helpers that check the location permission, ask for it, and open the system screen for
 * drawing over other apps. The check looks at fine location alone, while the request asks for fine
 * and coarse together.
 */
package com.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Location and overlay permissions. The request codes are the ones the activities' results check:
 * 1004 for location, 1102 for the overlay settings screen.
 */
public final class RuntimePermissions {

    public static boolean checkAccessLocationPermission(Context context) {
        // Only fine location counts, so a user who granted coarse alone still gets false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when context is an Activity.
     */
    public static void requestLocationPermission(Context context) {
        // From a service or application context nothing is asked and no result ever arrives.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1004);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Activity activity) {
        // The overlay settings action exists from API 23; on older devices no screen opens and no
        // result comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package URI opens the settings entry of this app rather than the list of all
            // apps.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1102);
        }
    }
}
