package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

/**
 * Public mutable holder. The constructor takes text before position.
 */
public class GuideStep {
    public int iconRes;
    public int position;
    public String text;

    public GuideStep(int iconRes, String text, int position) {
        this.iconRes = iconRes;
        this.position = position;
        this.text = text;
    }
}
