package com.mibetec.live.weather.forecast.weather.radar.weather.indicator;

/**
 * Callback from the lock-screen pages to the service that shows them.
 */
public interface PageIndicator {
    /**
     * Closes the lock screen.
     */
    void unlock();

    /**
     * The user touched the hourly list, so the lock screen is in use.
     */
    void onUserInteraction();

    /**
     * The user touched the unlock bar.
     */
    void onUnlockBarTouched();
}
