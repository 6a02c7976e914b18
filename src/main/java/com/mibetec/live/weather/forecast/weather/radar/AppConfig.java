package com.mibetec.live.weather.forecast.weather.radar;

public final class AppConfig {
    /**
     * True only in the paid edition; this build is the free one.
     */
    public static final boolean isFullVersion = FeatureFlags.proVersion;
}
