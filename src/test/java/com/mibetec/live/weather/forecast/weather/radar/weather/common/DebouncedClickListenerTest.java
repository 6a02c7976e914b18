/*
 * Checks that a DebouncedClickListener passes a click on only after more than 600 ms without
 * clicks, timing it with Robolectric's main looper clock.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class DebouncedClickListenerTest {

    @Test
    public void clicksWithin600msAreDroppedAndKeepTheFilterClosed() {
        final int[] clicks = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                clicks[0]++;
            }
        });
        // The first click comes 10 s into the looper clock and must pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        view.performClick();
        assertEquals(1, clicks[0]);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        view.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // This click is 800 ms after the one that passed, yet it is dropped: the window counts
        // from the last click, dropped ones included.
        view.performClick();
        assertEquals("steady taps 400 ms apart stay blocked", 1, clicks[0]);
        // 601 ms without clicks, just over the window, lets the next click through.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(601));
        view.performClick();
        assertEquals(2, clicks[0]);
    }
}
