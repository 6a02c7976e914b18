/*
 * Builds request URLs: one direct IP-lookup URL that carries the key, and proxy URLs whose single
 * param value is an encoded query naming the version, a type number, the app id and the target
 * request. Type 1 is the IP key fetch, type 2 the forecast, type 4 geocoding by coordinates or by
 * address, and type 5 the forecast for a given time. Each proxy query is logged before encoding,
 * and the final URL is trimmed.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {

    public static String buildIpFindUrl(String apiKey) {
        // The key is appended as given, without encoding.
        return "https://ipfind.co/me?auth=" + apiKey;
    }

    public static String buildIpLookupUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=1");
        builder.append("&app_id=").append("com.mibetec.live.weather.forecast.weather.radar");
        builder.append("&request=https://ipfind.co/me?auth=TOH_KEY");
        // encodeParam is applied to the whole query at once, including the embedded target URL and
        // its own separators.
        String encodedParam = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://wtapi.example/api.php?param=" + encodedParam).trim();
    }

    public static String buildGeocodeUrl(double lat, double lng) {

        DecimalFormat df = new DecimalFormat("#.####");
        String latitude = df.format(lat).replaceAll("\\,", ".");
        String longitude = df.format(lng).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        builder.append("version=1&type=4");
        builder.append("&app_id=com.mibetec.live.weather.forecast.weather.radar");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are appended with Java's default double-to-string, e.g. lat 21.0285 and lng
        // 105.8542 give latlng=21.0285,105.8542.
        builder.append("latlng=").append(lat).append(",").append(lng);
        builder.append("&key=TOH_KEY");
        String encodedParam = WeatherUtils.encodeParam(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        return ("http://wtapi.example/api.php?param=" + encodedParam).trim();
    }

    public static String buildAddressGeocodeUrl(String address) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&type=4");
        builder.append("&app_id=com.mibetec.live.weather.forecast.weather.radar");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is encoded here and then again with the whole query below, so it goes
        // through encodeParam twice.
        builder.append("address=").append(WeatherUtils.encodeParam(address));
        builder.append("&key=TOH_KEY");
        String encodedParam = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://wtapi.example/api.php?param=" + encodedParam).trim();
    }

    public static String buildForecastUrl(double lat, double lng) {

        DecimalFormat df = new DecimalFormat("#.00");
        String latitude = df.format(lat).replaceAll("\\,", ".");
        String longitude = df.format(lng).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        builder.append("version=1&type=2");
        builder.append("&app_id=com.mibetec.live.weather.forecast.weather.radar");
        builder.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        // e.g. lat 21.03 and lng 105.85 give a target ending in /21.03,105.85.
        builder.append(lat).append(",").append(lng);
        String encodedParam = WeatherUtils.encodeParam(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        return ("http://wtapi.example/api.php?param=" + encodedParam).trim();
    }

    public static String buildHourlyForecastUrl(double lat, double lng, long time) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&type=5");
        builder.append("&app_id=com.mibetec.live.weather.forecast.weather.radar");
        builder.append("&request=https://api.forecast.io/forecast/TOH_KEY/");

        builder.append(lat).append(",").append(lng);
        // The time is added as a third comma-separated value, e.g. 21.03,105.85,1000.
        builder.append(",").append(time);
        String encodedParam = WeatherUtils.encodeParam(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        return ("http://wtapi.example/api.php?param=" + encodedParam).trim();
    }
}
