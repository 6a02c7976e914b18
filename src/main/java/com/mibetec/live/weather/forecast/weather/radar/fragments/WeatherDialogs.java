/*
 * Builds and shows three detail pop-ups from forecast model objects: current conditions, the wider
 * current-weather details, and a single forecast day or hour. Each show method inflates its layout
 * on its first call and caches the child views in fields of this object. On later calls it refills
 * the same views, detaches them from any earlier dialog and attaches them to a new Dialog.
 * Temperatures arrive in Fahrenheit, and other values go through WeatherUtils converters chosen by
 * string preferences that are read on every call: isFahrenheitEnabled, isTwelveHourFormat, and the
 * wind, pressure and precipitation keys in SharedPreference. Each dialog fills the width, wraps
 * its height, is centred, and closes from an icon whose listener is rebound to the newest Dialog.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.Pressure;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * The only state is the three cached view groups below. A second call to the same show method
 * reuses the same view tree in a fresh Dialog, so an earlier dialog that is still open loses that
 * tree when it is detached.
 */
public class WeatherDialogs {
    /**
     * Views of the current-conditions layout, looked up once from currentlyView and written only
     * by showCurrentlyDialog.
     */
    private TextView temperatureUnitText,summaryText,rainProbabilityText,
            dateText,hourText,temperatureText,minTemperatureText,maxTemperatureText,windText;
    private ImageView currentlyCloseIcon,summaryIcon;
    /**
     * currentlyView is the root of the inflated current-conditions layout and also marks that the
     * lookups below have been done.
     */
    private  View currentlyView,dialogContainer;
    /**
     * Fills the current-conditions layout from currently, takes today's min and max from
     * todayDate, formats times with gmtOffset, and shows the result in a new Dialog. Everything
     * after the first-time lookup runs inside one try, so a null value or a failed conversion
     * before show() is printed and no dialog appears.
     */
    public  void showCurrentlyDialog(Context activity, Currently currently , int gmtOffset , DataDay todayDate) {
        // The inflate and lookups run once per instance, with no parent, so that each new Dialog
        // can become the parent later. Because the views are reused, every value must be set again
        // on each call, or the previous call's text would remain.
        if (currentlyView == null) {
            currentlyView = LayoutInflater.from(activity).inflate(R.layout.dialog_detail_currently, null);
             dateText = currentlyView.findViewById(R.id.tvDate);
             hourText = currentlyView.findViewById(R.id.tvHour);
             temperatureText = currentlyView.findViewById(R.id.tvTemperature);
             temperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
             maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
             minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
             rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
             windText = currentlyView.findViewById(R.id.tvWind);
             summaryText = currentlyView.findViewById(R.id.tvSummary);
             summaryIcon = currentlyView.findViewById(R.id.iv_summary);
             currentlyCloseIcon = currentlyView.findViewById(R.id.iv_close_dialog);
             dialogContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        try {
            // A View can have only one parent, and setContentView on the new Dialog would throw if
            // the view were still inside an earlier dialog's content frame, so it is detached
            // first.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }
           // The icon comes from the model's icon key, but a summary containing the case-sensitive
           // text Humid overrides it. For example, Humid and Partly Cloudy shows the humidity
           // drawable whatever the icon key is. A null summary throws here and the dialog is not
           // shown.
           int currentlyIcon = WeatherUtils.getIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")){
                currentlyIcon = R.drawable.humidity;
            }
                summaryIcon.setImageResource(currentlyIcon);
                // The time is in seconds and is a long, so the milliseconds are computed in long
                // arithmetic: 1,700,000,000 s × 1000 = 1.7e12 ms, far above Integer.MAX_VALUE.
                dateText.setText(DateFormatter.formatDate(currently.getTime() * 1000, gmtOffset,"EEE.MM/dd/yyyy"));
                hourText.setText(DateFormatter.formatDate(currently.getTime() * 1000, gmtOffset,"HH:mm"));
                summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(),activity));
                // Values arrive in Fahrenheit. They are shown as they are when the preference is
                // set, and otherwise passed through fahrenheitToCelsius. The unit label must follow
                // the same branch.
                if (isFahrenheitEnabled(activity)) {
                    // Math.round on a double returns a long, so 71.5 becomes 72 and -0.5 becomes 0
                    // (ties go up), and the empty-string concatenation turns it into text.
                    temperatureText.setText(Math.round(currently.getTemperature()) + "");
                    // Min and max come from todayDate rather than currently, so in either unit
                    // branch a null todayDate throws and no dialog is shown.
                    minTemperatureText.setText(Math.round(todayDate.getTemperatureMin()) + "");
                    maxTemperatureText.setText(Math.round(todayDate.getTemperatureMax()) + "");
                    temperatureUnitText.setText("F");
                } else {
                    if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                        temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(todayDate.getTemperatureMin())) + "");
                    maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(todayDate.getTemperatureMax())) + "");
                    temperatureUnitText.setText("C");
                }
                // The rain text is built as the type in parentheses, a space, then a whole
                // percentage, for example (Rain) 50%. Here, as in the hour branch of
                // showHourlyItemDialog, the type is added even when there is no precipitation.
                StringBuilder htmlStringBuilder = new StringBuilder();
                htmlStringBuilder.append("(" + WeatherUtils.getPrecipTypeName(activity, currently.getPrecipType()) + ")");
                try {
                    // The probability is a string. Null is treated as 0, and text that
                    // Float.parseFloat rejects falls back to 0 through the catch. The product is
                    // cast to int, which truncates, so 0.5 gives 50 and 0.999 gives 99 rather than
                    // 100.
                    htmlStringBuilder.append(" " + (int) (Float.parseFloat((currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability())) * 100));
                } catch (NumberFormatException e) {
                    htmlStringBuilder.append(" 0");
                }
                htmlStringBuilder.append("%");
                rainProbabilityText.setText(htmlStringBuilder.toString().trim());
                StringBuilder htmlStringWindBuilder = new StringBuilder();
                // The wind preference is read again for each comparison and defaults to the Kmh
                // name when unset. The Kmh, Ms, Knot and Fts names each select a converter and a
                // unit label, and the speed is rounded to a whole number.
                if(SharedPreference.getString(activity,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    htmlStringWindBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())))).append(" ");
                    htmlStringWindBuilder.append(activity.getString(R.string.distance_km));
                }
                else if(SharedPreference.getString(activity,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())){
                    htmlStringWindBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed())))).append(" ");
                    htmlStringWindBuilder.append(activity.getString(R.string.distance_ms));
                }
                else if(SharedPreference.getString(activity,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())){
                    htmlStringWindBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(currently.getWindSpeed())))).append(" ");
                    htmlStringWindBuilder.append(activity.getString(R.string.distance_knot));
                }
                else if(SharedPreference.getString(activity,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())){
                    htmlStringWindBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed())))).append(" ");
                    htmlStringWindBuilder.append(activity.getString(R.string.distance_fts));
                }else{
                    // Any other stored value, including one that matches none of the names above,
                    // shows the raw speed with the mile label. For example, a raw 10.4 displays as
                    // 10 followed by that label.
                    htmlStringWindBuilder.append(String.valueOf(Math.round((currently.getWindSpeed())))).append(" ");
                    htmlStringWindBuilder.append(activity.getString(R.string.distance_mi));
                }
                // The direction from the bearing is appended after one more space, giving speed,
                // unit and direction separated by single spaces.
                windText.setText(htmlStringWindBuilder.append(" ").append(WeatherUtils.getWindDirection(currently.getWindBearing(),activity)).toString());
                // A new Dialog is built on every call while the view tree is reused, and the close
                // listener below captures this instance.
                final Dialog dialog = new Dialog(activity);
                // The no-title feature must be requested before setContentView, because Android
                // throws once content has been added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(currentlyView);
                dialog.show();
                // The current window attributes are copied so the theme's other settings survive.
                // Only width, height and gravity are then overridden, giving a full-width dialog
                // that wraps its content vertically.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(layoutParams);
            // The listener is replaced on every call, so the icon always dismisses the latest
            // Dialog. An exception from dismiss is logged rather than thrown.
            currentlyCloseIcon.setOnClickListener(view -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            });
        } catch (Exception e2) {
            // Any failure while filling or showing is printed and swallowed, and the caller gets
            // no signal.
            e2.printStackTrace();
        }
     }

    /**
     * Root of the inflated weather-detail layout. Like currentlyView, it is null until the first
     * showWeatherDetailDialog call and reused afterwards.
     */
    private View weatherDetailView;
    private ImageView weatherDetailCloseIcon,weatherIcon,moonPhaseIcon;
    /**
     * Views of the weather-detail layout, written only by showWeatherDetailDialog.
     */
    private TextView humidityText,chanceOfRainText,precipitationText,apparentTemperatureText,
            cloudCoverText,dewPointText,pressureText,uvIndexText,
            sunriseText,sunsetText,moonPhaseText;
    /**
     * Fills the detail layout mostly from currently, but takes sunrise, sunset and moon phase from
     * the first daily entry of weatherEntity, and gmtOffset shifts every formatted time. Failures
     * inside the try are logged through DebugLog, and if they happen before show() no dialog
     * appears.
     */
    public void showWeatherDetailDialog(Context activity, WeatherEntity weatherEntity, Currently currently , int gmtOffset){
        // Lookups happen once per instance. Every later call must rewrite each text, because the
        // views keep their last values.
        if (weatherDetailView == null) {
            weatherDetailView = LayoutInflater.from(activity).inflate(R.layout.dialog_weather_detail, null);
            humidityText = (TextView) weatherDetailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = (TextView) weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = (TextView) weatherDetailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = (TextView) weatherDetailView.findViewById(R.id.tvWillHome);
            sunriseText = (TextView) weatherDetailView.findViewById(R.id.tvSunrise);
            dewPointText = (TextView) weatherDetailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = (TextView) weatherDetailView.findViewById(R.id.tvCloudCover);
            uvIndexText = (TextView) weatherDetailView.findViewById(R.id.tv_uv_index);
            pressureText = (TextView) weatherDetailView.findViewById(R.id.tvPressure);
            sunsetText = (TextView) weatherDetailView.findViewById(R.id.tvSunset);
            moonPhaseText = (TextView) weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = (ImageView) weatherDetailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = (ImageView) weatherDetailView.findViewById(R.id.iv_moon_phases);
            weatherDetailCloseIcon = (ImageView) weatherDetailView.findViewById(R.id.iv_close_dialog);
        }
        try {
            // Detached from any previous dialog before reuse, for the same single-parent reason as
            // in showCurrentlyDialog.
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();
            }
            int currentlyIcon = WeatherUtils.getIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")){
                currentlyIcon = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions scaled to whole percentages. For example,
            // 0.734 × 100 = 73.4 rounds to 73 and shows as 73%, with no space before the sign,
            // unlike the forecast-item dialog.
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover()*100.0))+"%");
            weatherIcon.setImageResource(currentlyIcon);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity()*100.0))+"%");
            // Dew point and feels-like follow the same Fahrenheit switch as the current-conditions
            // dialog, but this method sets no unit label for them.
            if (this.isFahrenheitEnabled(activity)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }
            // The pattern prints at least one integer digit and up to six decimals, with no
            // trailing zeros, so 0.0123 prints as 0.0123 and 2.0 prints as 2.
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            // Precipitation defaults to the mm name. Only that value goes through inchToMm, and
            // any other stored value shows the raw intensity with the inch label.
            if (SharedPreference.getString(activity, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + activity.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText((decimalFormat.format(currently.getPrecipIntensity()) + " " + activity.getString(R.string.unit_in)));
            }
            // Pressure defaults to the mbar name, and mmHg and inHg select converters. The hPa
            // branch and the final branch print the same rounded raw value and differ only in the
            // label, so a raw 1013.4 shows 1013 with either hPa or mbar. An unknown stored value
            // falls into the mbar branch.
            if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure())) + " " + activity.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(currently.getPressure())) + " " + activity.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round((currently.getPressure())) + " " + activity.getString(R.string.unit_hPa)));
            } else {
                pressureText.setText(String.valueOf(Math.round((currently.getPressure())) + " " + activity.getString(R.string.unit_mbar)));
            }
            StringBuilder htmlStringBuilderUV = new StringBuilder();
            // The int cast truncates the index while the level lookup gets the full value, so 5.8
            // shows 5 followed by the level name for 5.8 in parentheses.
            htmlStringBuilderUV.append((int) currently.getUvIndex()).append(" ");
            htmlStringBuilderUV.append("(").append(WeatherUtils.getUvIndexLevel(activity, currently.getUvIndex())).append(")");
            uvIndexText.setText(htmlStringBuilderUV.toString());
            StringBuilder htmlStringBuilder = new StringBuilder();
            // Here the type in parentheses is added only when isNoPrecipitation is false, so a dry
            // reading leaves the builder starting with a space.
            if (!WeatherUtils.isNoPrecipitation(activity, currently.getPrecipType())) {
                htmlStringBuilder.append("(").append(WeatherUtils.getPrecipTypeName(activity, currently.getPrecipType())).append(")");
            }
            try {
                // Same null and parse fallback as in showCurrentlyDialog: a null or unparsable
                // probability shows 0, and the fraction is truncated to a whole percentage.
                htmlStringBuilder.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                htmlStringBuilder.append(" 0");
            }
            htmlStringBuilder.append("%");
            // trim removes the leading space left when no type was added, so ' 20%' becomes '20%'.
            chanceOfRainText.setText(htmlStringBuilder.toString().trim());
            if (isTwelveHourFormat(activity)) {
                // Sunrise and sunset come from index 0 of the daily list. An empty list throws
                // IndexOutOfBoundsException, which is caught below, so no dialog appears. Seconds
                // are multiplied by 1000L to get milliseconds, and the pattern follows the 12-hour
                // preference.
                sunriseText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,gmtOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,gmtOffset, "hh:mm a"));
            } else {
                sunriseText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,gmtOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,gmtOffset, "HH:mm"));
            }
            // The moon phase is stored as a string and parsed twice, once for the name and once
            // for the icon. A null or non-numeric value throws and skips the dialog.
            moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), activity));
            moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // From here the dialog setup matches showCurrentlyDialog: a new Dialog, the title
            // feature before content, show, then width, height and gravity.
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(weatherDetailView);
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);


            // Rebound on each call so the close icon dismisses this newest dialog.
            weatherDetailCloseIcon.setOnClickListener(view -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            });
        } catch (Exception e2) {
            // Failures are logged through DebugLog and not rethrown.
            DebugLog.loge(e2);
        }

    }
    /**
     * Views of the forecast-item layout. Unlike the other groups these fields are package-private,
     * and within this class only showHourlyItemDialog writes them.
     */
    TextView itemSummaryText,itemTimeText,itemDateText,itemHumidityText,itemRainChanceText,itemPrecipitationText,
            itemWindSpeedText,itemApparentTemperatureText,itemDewPointText,itemCloudCoverText,itemPressureText,
            itemTemperatureText,itemMinTemperatureText,itemMaxTemperatureText,
            itemWindDirectionText,itemOzoneText,itemDayText, itemUvIndexText,
            itemSunriseText,itemSunsetText,itemMoonPhaseText,itemTemperatureUnitText;

    ImageView itemWeatherIcon;
    View itemCloseButton;
    /**
     * Root of the forecast-item layout, null until the first showHourlyItemDialog call.
     */
    private View hourlyItemView;
    LinearLayout itemTemperatureLayout,itemMinMaxTemperatureLayout;
    /**
     * Shows one forecast entry: dataDay is used when it is non-null, otherwise dataHour, and the
     * layout switches between the min/max row and the single-temperature row to match. The day
     * branch formats its date with timeZone and reads its moon phase from dataDay, while the hour
     * branch uses gmtOffset and moonPhaseString. Unlike the other two methods there is no
     * surrounding try, so any exception reaches the caller.
     */
    public void showHourlyItemDialog(Context activity, DataDay dataDay, DataHour dataHour, int gmtOffset,
                                     String timeZone,String moonPhaseString){
        // Inflated once. Because both branches share these views, each branch must set the
        // visibility of every row it toggles, or a day shown after an hour would keep the hour
        // layout.
        if (hourlyItemView == null) {
            hourlyItemView = LayoutInflater.from(activity).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = (TextView) hourlyItemView.findViewById(R.id.tv_summary_item);
            itemTimeText = (TextView) hourlyItemView.findViewById(R.id.tvTimeHour);
            itemDateText = (TextView) hourlyItemView.findViewById(R.id.tvDateHourly);
            itemHumidityText = (TextView) hourlyItemView.findViewById(R.id.tvHumidity);
            itemRainChanceText = (TextView) hourlyItemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = (TextView) hourlyItemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeedText = (TextView) hourlyItemView.findViewById(R.id.tvWidSpeed);
            itemApparentTemperatureText = (TextView) hourlyItemView.findViewById(R.id.tvWillChill);
            itemDewPointText = (TextView) hourlyItemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = (TextView) hourlyItemView.findViewById(R.id.tvCloudCover);
            itemPressureText = (TextView) hourlyItemView.findViewById(R.id.tvPressure);
            itemWeatherIcon = (ImageView) hourlyItemView.findViewById(R.id.ivWeather);
            itemTemperatureText = (TextView) hourlyItemView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = (TextView) hourlyItemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = (TextView) hourlyItemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = (TextView) hourlyItemView.findViewById(R.id.tvWindDrect);
            itemDayText = (TextView) hourlyItemView.findViewById(R.id.tvDay);
            itemTemperatureUnitText = (TextView) hourlyItemView.findViewById(R.id.tvTypeTemperature);
            itemTemperatureLayout = (LinearLayout) hourlyItemView.findViewById(R.id.llTemperature);
            itemMinMaxTemperatureLayout = (LinearLayout) hourlyItemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = (TextView) hourlyItemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = (TextView) hourlyItemView.findViewById(R.id.tv_uv_index);
            itemSunriseText = (TextView) hourlyItemView.findViewById(R.id.tv_sunrise);
            itemSunsetText = (TextView) hourlyItemView.findViewById(R.id.tv_sunset);
            itemMoonPhaseText = (TextView) hourlyItemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = hourlyItemView.findViewById(R.id.iv_close_dialog);
        }
        // Fallback icon, kept when both dataDay and dataHour are null. In that case no text is set
        // and the views still show the previous call's values.
        int hourlyItemIcon = R.drawable.ic_cloudy_max;
        // At most five decimals here, one fewer than in the detail dialog, so 0.123456 prints as
        // 0.12346.
        DecimalFormat decimalFormat = new DecimalFormat("#0.#####");
        // A day takes priority: if both arguments are non-null, dataHour is ignored.
        if (dataDay != null){
            ((LinearLayout) hourlyItemView.findViewById(R.id.ll_sunrise)).setVisibility(View.VISIBLE);
            ((LinearLayout) hourlyItemView.findViewById(R.id.ll_sunset)).setVisibility(View.VISIBLE);
            itemDayText.setVisibility(View.VISIBLE);
            // The day layout hides the single-temperature row and shows min/max. The hour branch
            // reverses both, and itemTemperatureText is hidden further down this branch as well.
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxTemperatureLayout.setVisibility(View.VISIBLE);
            if (this.isFahrenheitEnabled(activity)) {
                // For a day, the feels-like field uses the day's maximum apparent temperature.
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }
            // Precipitation, pressure and wind use the same preference keys, defaults and
            // fall-through branches as the other dialogs, applied to the day's values.
            if (SharedPreference.getString(activity, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.inchToMm(dataDay.getPrecipIntensity())) + " " + activity.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText( (decimalFormat.format(dataDay.getPrecipIntensity()) + " " + activity.getString(R.string.unit_in)));
            }
            if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                this.itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(dataDay.getPressure())) + " " + activity.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                this.itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(dataDay.getPressure())) + " " + activity.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                this.itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure()) + " " + activity.getString(R.string.unit_hPa)));
            } else {
                this.itemPressureText.setText(String.valueOf(Math.round( dataDay.getPressure()) + " " + activity.getString(R.string.unit_mbar)));
            }
            if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToKmh(dataDay.getWindSpeed())) + " " + activity.getString(R.string.distance_km)));
            }
            else if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToMs(dataDay.getWindSpeed())) + " " + activity.getString(R.string.distance_ms)));
            }
            else if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToKnot(dataDay.getWindSpeed())) + " " + activity.getString(R.string.distance_knot)));
            }
            else if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToFts(dataDay.getWindSpeed())) + " " + activity.getString(R.string.distance_fts)));
            }
            else{
                itemWindSpeedText.setText((Math.round(dataDay.getWindSpeed()) + " " + activity.getString(R.string.distance_mi)));
            }
            StringBuilder htmlStringBuilderUV = new StringBuilder();
            htmlStringBuilderUV.append((int) dataDay.getUvIndex()).append(" ");
            htmlStringBuilderUV.append("(").append(WeatherUtils.getUvIndexLevel(activity, dataDay.getUvIndex())).append(")");
            itemUvIndexText.setText(htmlStringBuilderUV.toString());
            // Percentages in this dialog have a space before the sign, so 0.42 becomes 42 %.
            itemCloudCoverText.setText(Math.round(dataDay.getCloudCover() * 100.0)+" %");
            // The date line uses formatDay with the timeZone name. The time line below uses
            // gmtOffset and the pattern from getTimeFormat rather than the isTwelveHourFormat
            // switch.
            String dayDateString = WeatherUtils.formatDay(dataDay.getTime(),timeZone,activity);
            itemSummaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(),activity));
            // The day label is cleared rather than filled, so text from an earlier call never
            // stays on it while it is visible.
            itemDayText.setText("");
            itemDateText.setText(dayDateString);
            itemTimeText.setText(DateFormatter.formatDate(dataDay.getTime() * 1000L, gmtOffset, WeatherUtils.getTimeFormat(activity)));
            itemHumidityText.setText(String.valueOf(Math.round(dataDay.getHumidity()*100.0))+" %");
            itemTemperatureText.setVisibility(View.GONE);
            if (isTwelveHourFormat(activity)) {
                itemSunriseText.setText(DateFormatter.formatDate(dataDay.getSunriseTime() * 1000L,gmtOffset,"hh:mm a"));
                itemSunsetText.setText(DateFormatter.formatDate(dataDay.getSunsetTime() * 1000L,gmtOffset,"hh:mm a"));
            }
            else{
                itemSunriseText.setText(DateFormatter.formatDate(dataDay.getSunriseTime() * 1000L,gmtOffset,"HH:mm"));
                itemSunsetText.setText(DateFormatter.formatDate(dataDay.getSunsetTime() * 1000L,gmtOffset,"HH:mm"));
            }

            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(),activity));
            // The day's own moon phase string is parsed, and null or non-numeric text throws out
            // of this method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), activity));
            StringBuilder htmlStringBuilder = new StringBuilder();
            if (!WeatherUtils.isNoPrecipitation(activity, dataDay.getPrecipType())) {
                htmlStringBuilder.append("(").append(WeatherUtils.getPrecipTypeName(activity, dataDay.getPrecipType())).append(")");
            }
            try {
                htmlStringBuilder.append(" ").append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));
            }
            catch (NumberFormatException e) {
                htmlStringBuilder.append(" 0");
            }
            htmlStringBuilder.append("%");
            itemRainChanceText.setText(htmlStringBuilder.toString().trim());
            // The ozone value is concatenated as it is, without rounding, before the Dobson unit
            // label.
            itemOzoneText.setText(dataDay.getOzone() + " " + activity.getString(R.string.unit_dobson));
            // Same icon rule as the other dialogs: a summary containing Humid swaps in the
            // humidity drawable.
            hourlyItemIcon = WeatherUtils.getIconResource(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid")){
                hourlyItemIcon = R.drawable.humidity;
            }
        }
        else if (dataHour != null){
            ((LinearLayout) hourlyItemView.findViewById(R.id.ll_sunrise)).setVisibility(View.GONE);
            ((LinearLayout) hourlyItemView.findViewById(R.id.ll_sunset)).setVisibility(View.GONE);
            // Hour branch: sunrise, sunset and the day label are hidden, and the
            // single-temperature row and its text are made visible again in case a day call hid
            // them.
            itemDayText.setVisibility(View.GONE);
            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            itemMinMaxTemperatureLayout.setVisibility(View.GONE);
            // Only this branch writes the temperature unit label, F or C, matching the conversion
            // applied.
            if (this.isFahrenheitEnabled(activity)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                itemTemperatureUnitText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                itemTemperatureUnitText.setText("C");
            }
            if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(dataHour.getPressure())) + " " + activity.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(dataHour.getPressure())) + " " + activity.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(activity, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round((dataHour.getPressure())) + " " + activity.getString(R.string.unit_hPa)));
            } else {
                itemPressureText.setText(String.valueOf(Math.round((dataHour.getPressure())) + " " + activity.getString(R.string.unit_mbar)));
            }

            if (SharedPreference.getString(activity, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.inchToMm(dataHour.getPrecipIntensity())) + " " + activity.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText((decimalFormat.format(dataHour.getPrecipIntensity()) + " " + activity.getString(R.string.unit_in)));

            }
            if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToKmh(dataHour.getWindSpeed())) + " " + activity.getString(R.string.distance_km)));
            }
            else if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToMs(dataHour.getWindSpeed())) + " " + activity.getString(R.string.distance_ms)));
            }
            else if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToKnot(dataHour.getWindSpeed())) + " " + activity.getString(R.string.distance_knot)));
            }
            else if (SharedPreference.getString(activity, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText((Math.round(WeatherUtils.mphToFts(dataHour.getWindSpeed())) + " " + activity.getString(R.string.distance_fts)));
            }
            else{
                itemWindSpeedText.setText((Math.round(dataHour.getWindSpeed()) + " " + activity.getString(R.string.distance_mi)));
            }
            StringBuilder htmlStringBuilderUV = new StringBuilder();
            htmlStringBuilderUV.append((int)dataHour.getUvIndex()).append(" ");
            htmlStringBuilderUV.append("(").append(WeatherUtils.getUvIndexLevel(activity, dataHour.getUvIndex())).append(")");
            itemUvIndexText.setText(htmlStringBuilderUV.toString());

            // The hour's time follows the 12-hour switch with fixed patterns, unlike the day
            // branch.
            if (isTwelveHourFormat(activity)) {
                itemTimeText.setText(DateFormatter.formatDate(dataHour.getTime() * 1000L, gmtOffset, "hh:mm a"));
            }
            else {
                itemTimeText.setText(DateFormatter.formatDate(dataHour.getTime() * 1000L, gmtOffset, "HH:mm"));

            }
            itemSummaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(),activity));
            // The date is formatted with gmtOffset, not by the timeZone-based helper the
            // day branch uses.
            itemDateText.setText(DateFormatter.formatDate(dataHour.getTime() * 1000L,gmtOffset, activity));
            itemCloudCoverText.setText(String.valueOf(Math.round((dataHour.getCloudCover()*100.0))+" %"));
            itemHumidityText.setText(String.valueOf(Math.round((dataHour.getHumidity()*100.0))+" %"));
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(),activity));
            // An hour has no moon phase of its own, so the caller supplies moonPhaseString. It is
            // parsed here, and a null or non-numeric string throws out of the method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhaseString), activity));
            StringBuilder htmlStringBuilder = new StringBuilder();
            // As in showCurrentlyDialog, the type in parentheses is always added here, even when
            // there is no precipitation.
            htmlStringBuilder.append("(" + WeatherUtils.getPrecipTypeName(activity, dataHour.getPrecipType()) + ")");
            try {
                htmlStringBuilder.append(" " + (int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                htmlStringBuilder.append(" 0");
            }
            htmlStringBuilder.append("%");
            itemRainChanceText.setText(htmlStringBuilder.toString().trim());
            itemOzoneText.setText(dataHour.getOzone() + " " + activity.getString(R.string.unit_dobson));
            hourlyItemIcon = WeatherUtils.getIconResource(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")){
                hourlyItemIcon = R.drawable.humidity;
            }
        }
        // Set after both branches so that the fallback icon or the branch's icon is applied in one
        // place.
        itemWeatherIcon.setImageResource(hourlyItemIcon);

        // Detaching happens after filling but must come before setContentView below, because a
        // view that still has a parent cannot be added to the new Dialog.
        if (hourlyItemView.getParent() != null) {
            ((ViewGroup) hourlyItemView.getParent()).removeAllViews();
        }
        // Same dialog setup as the other methods, but outside any try, so a failure in show or in
        // the window calls reaches the caller.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyItemView);
        dialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);


        // Replaced on each call so the button dismisses the newest dialog.
        itemCloseButton.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    /**
     * Boolean.parseBoolean returns true only for the text true in any letter case. A null or any
     * other value gives false, so Celsius is shown by default.
     */
    public boolean isFahrenheitEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Same parsing rule: unless the stored text is true, the 24-hour HH:mm patterns are used.
     */
    public boolean isTwelveHourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }



}
