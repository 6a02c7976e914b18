package com.mibetec.live.weather.forecast.weather.radar.util;

public final class DateFormats {
    /**
     * The date patterns the user can pick. Where two render today alike (dd/MM and MM/dd on 5 May),
     * the earlier one wins the system format match.
     */
    public static final String[] PATTERNS = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy",
            "yyyy-MM-dd", "dd.MM.yyyy", "dd MMM yyyy", "MMM dd, yyyy"};
}
