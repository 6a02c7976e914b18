/*
 * Wrappers around FragmentManager that empty the back stack or show one fragment in a container.
 */
package com.mibetec.live.weather.forecast.weather.radar.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentUtil {

    public static void clearBackStack(FragmentManager fm) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, done before the call
        // returns.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Puts fragment in place of what the container shows, under tag.
     */
    public static void showFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager fm, int containerViewId) {
        FragmentTransaction transaction = fm.beginTransaction().replace(containerViewId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit runs later, not at once, and throws if the activity state was already saved.
        transaction.commit();
    }
}
