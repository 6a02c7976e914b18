package com.mibetec.live.weather.forecast.weather.radar.lib;

import android.app.Activity;

import com.utility.SharedPreference;

public final class LibraryInitializer {

    /**
     * Counts the app's launches, which the rate prompt waits for.
     */
    public static void init(Activity activity) {
        SharedPreference.setInt(activity, "LAUNCH_COUNT", SharedPreference.getInt(activity, "LAUNCH_COUNT", 0) + 1);
    }
}
