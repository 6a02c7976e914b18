/*
 * Holds app-wide static state: banner AdView slots, one fade animation, a click counter, listener
 * objects used as change notifiers, fragment tag strings and a debug flag. Nothing in this class
 * resets these values, so each one lasts as long as the process and is shared by all code that
 * reads it.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather;

import android.view.animation.AlphaAnimation;

import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.current.CurrentWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.hourly.HourlyWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.daily.DailyWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.alert.AlertListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.touch.ItemTouchListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listeners.radar.RadarListener;
import com.google.android.gms.ads.AdView;

public class WeatherConstants {
    public static AdView adBanner, adBannerRadar;
    public static AdView adBannerTop, adBannerBottom;
    /**
     * A single instance is shared by every caller and fades from full opacity to 20%; this class
     * sets no duration.
     */
    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.2f);
    public static int clickCount = 0;
    /**
     * Each notifier tells its listeners of one kind of change, which its field name says.
     */
    public static RadarListener clockNotifier = new RadarListener();
    public static ItemTouchListener temperatureUnitNotifier = new ItemTouchListener();
    public static HourlyWeatherListener windSpeedUnitNotifier = new HourlyWeatherListener();
    public static AlertListener pressureUnitNotifier = new AlertListener();
    public static CurrentWeatherListener backgroundNotifier = new CurrentWeatherListener();
    public static DailyWeatherListener precipitationUnitNotifier = new DailyWeatherListener();
    /**
     * The tag strings are public and not final, so any code can reassign them at run time.
     */
    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";
    public static String emptyString = "";
    public static String supportEmail = "feedback@mail.example";
    /**
     * Stays off unless other code sets it, since the field is not final.
     */
    public static boolean debugEnabled = false;

}
