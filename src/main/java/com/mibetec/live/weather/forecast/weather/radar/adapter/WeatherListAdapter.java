/*
 * Renders one forecast list for a ListView, either hourly rows or daily rows, with the mode fixed
 * when the adapter is built. The constructor keeps only the list its tag selects and, in hourly
 * mode, reads the first day's moon phase. getView then inflates the matching layout, fills it
 * through DateFormatter and WeatherUtils, and wires a click that hands the row to the shared
 * WeatherDialogs instance. The hourly flag decides both the layout and the cast applied to each
 * element, so the two must agree.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.fragments.WeatherDialogs;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;

import java.util.ArrayList;

/**
 * List of the hours (tag WeatherConstants.hourFragmentTag) or of the days (any other tag) of a
 * forecast. Temperatures arrive in Fahrenheit and are converted unless fahrenheit is set. Tapping a
 * row opens its detail dialog.
 */
public class WeatherListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Every element must be a DataHour when hourly is true and a DataDay otherwise, or the casts
     * in getView throw ClassCastException.
     */
    private ArrayList<Object> items;
    private boolean hourly;
    private String timeZone;
    /**
     * Hour labels are formatted with this offset, while day labels use timeZone; both values are
     * passed on to the dialogs.
     */
    private int offsetMillis;
    private boolean fahrenheit;
    /**
     * Picks the hour pattern: 15:00 shows as "03:00 PM" with "hh:mm a" and as "15:00" with
     * "HH:mm".
     */
    private boolean hour12;
    /**
     * Read only by the dialogs of hour rows; stays null when no day list was given.
     */
    private String moonPhase;
    private WeatherDialogs dialogs = new WeatherDialogs();

    public WeatherListAdapter(Context context, ArrayList<Object> hourItems, ArrayList<Object> dayItems,
                              String timeZone, int offsetMillis, String listTag, boolean fahrenheit, boolean hour12) {
        this.context = context;
        this.hourly = WeatherConstants.hourFragmentTag.equals(listTag);
        this.items = hourly ? hourItems : dayItems;
        this.timeZone = timeZone;
        this.offsetMillis = offsetMillis;
        this.fahrenheit = fahrenheit;
        this.hour12 = hour12;
        // An hour has no moon phase of its own; the hour dialog shows the one of the first day.
        if (hourly && dayItems != null && !dayItems.isEmpty()) {
            moonPhase = ((DataDay) dayItems.get(0)).getMoonPhase();
        }
    }

    /**
     * The click listeners read this field when the click happens, not when the row was bound, so
     * rows already on screen use the new phase without a rebind.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view can be reused as it is, because the mode, and so the layout, never
        // changes for one adapter.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(hourly ? R.layout.item_hour_view : R.layout.item_day, parent, false);
        }
        if (hourly) {
            DataHour hour = (DataHour) items.get(position);
            ((TextView) convertView.findViewById(R.id.tvHourItem)).setText(
                    DateFormatter.formatDate(hour.getTime() * 1000L, offsetMillis, hour12 ? "hh:mm a" : "HH:mm"));
            ((ImageView) convertView.findViewById(R.id.iv_hourly_summary)).setImageResource(
                    WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon()));
            ((TextView) convertView.findViewById(R.id.tvTemperature)).setText(temperature(hour.getTemperature()));
            ((ImageView) convertView.findViewById(R.id.iv_hourly_rain_probability)).setImageResource(
                    WeatherUtils.getPrecipIcon(hour.getPrecipType()));
            ((TextView) convertView.findViewById(R.id.tv_hourly_rain_probability)).setText(rainChance(hour.getPrecipProbability()));
            // The listener is set again on every bind, so a recycled view opens the dialog for the
            // row it now shows; hour dialogs get no day.
            convertView.setOnClickListener(view ->
                    dialogs.showHourlyItemDialog(context, null, hour, offsetMillis, timeZone, moonPhase));
        } else {
            DataDay day = (DataDay) items.get(position);
            ((TextView) convertView.findViewById(R.id.tvDayItem)).setText(WeatherUtils.formatDay(day.getTime(), timeZone, context));
            ((ImageView) convertView.findViewById(R.id.ivIconDay)).setImageResource(
                    WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon()));
            ((TextView) convertView.findViewById(R.id.tvMinTemperature)).setText(temperature(day.getTemperatureMin()));
            ((TextView) convertView.findViewById(R.id.tvMaxTemperature)).setText(temperature(day.getTemperatureMax()));
            ((ImageView) convertView.findViewById(R.id.iv_rain_probability)).setImageResource(
                    WeatherUtils.getPrecipIcon(day.getPrecipType()));
            ((TextView) convertView.findViewById(R.id.tv_rain_probability)).setText(rainChance(day.getPrecipProbability()));
            convertView.setOnClickListener(view ->
                    dialogs.showHourlyItemDialog(context, day, null, offsetMillis, timeZone, day.getMoonPhase()));
        }
        return convertView;
    }

    private String temperature(double fahrenheitValue) {
        // Math.round rounds half up and returns a long, so 71.5 shows as "72" and -0.5 shows as
        // "0".
        return String.valueOf(Math.round(fahrenheit ? fahrenheitValue : WeatherUtils.fahrenheitToCelsius(fahrenheitValue)));
    }

    /**
     * The probability is a fraction as text: "0.35" gives "35%"; null or text that is no number
     * gives "0%".
     */
    private String rainChance(String probability) {
        try {
            // The cast truncates: "0.355" becomes 35.5 and then "35%"; "NaN" parses and casts to
            // 0, giving "0%".
            return (int) (Float.parseFloat(probability) * 100) + "%";
        } catch (NullPointerException | NumberFormatException e) {
            return "0%";
        }
    }
}
