package com.mibetec.live.weather.forecast.weather.radar.widgets.hourly;

/**
 * One cell of a widget list: an hour (HourlyWidgetFactory) or a day (DailyWidgetFactory). Times
 * are epoch milliseconds, temperatures are as stored (Fahrenheit).
 */
public class HourlyForecastItem {
    public String icon;
    public long timeMillis;
    public long time;
    public double temperature;
    public double temperatureMax;
    public double tempMax;
    public double tempMin;
}
