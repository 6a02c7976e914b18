/*
 * Holds one bar's progress value with its min and max; the constructor leaves progressMax at 0.
 */
package com.mibetec.live.weather.forecast.weather.radar.models;

public class BarChartItem {


    public int progress = 0;

    public int progressMax = 0;

    public int min = 0;

    public int max = 0;

    public BarChartItem(int progress, int min, int max)
    {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
