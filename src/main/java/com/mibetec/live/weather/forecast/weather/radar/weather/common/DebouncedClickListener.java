/*
 * Drops any click that comes within 600 ms of the previous one and passes the rest to the
 * subclass's onSafeClick.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public final void onClick(View view) {
        final long time = SystemClock.uptimeMillis();
        final long timeDiff = time - lastClickTime;
        // The time is stored even for a dropped click, so with clicks at 1000, 1400 and 2100 ms
        // the second is dropped (400 ms) and the third passes (700 ms after the second).
        lastClickTime = time;

        if (timeDiff > 600) {
            onSafeClick(view);
        }
    }
    public abstract void onSafeClick(View view);
}
