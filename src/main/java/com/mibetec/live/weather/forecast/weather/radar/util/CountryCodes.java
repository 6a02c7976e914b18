package com.mibetec.live.weather.forecast.weather.radar.util;

public final class CountryCodes {
    /**
     * Countries where temperatures are given in Fahrenheit.
     */
    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH", "PR", "GU",
            "VI", "AS", "MP"};
    /**
     * Countries where wind is given in mph and rain in inches.
     */
    public static final String[] IMPERIAL_UNIT_COUNTRIES = {"US", "LR", "MM"};
}
