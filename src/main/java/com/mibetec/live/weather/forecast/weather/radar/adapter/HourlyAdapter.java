/*
 * Binds one row per DataHour into a RecyclerView: a weather icon, the temperature in the chosen
 * unit, the hour as text, and the precipitation chance with a rain or snow icon. Times are
 * formatted by DateFormatter using the GMT offset given at construction, in either 24-hour or
 * 12-hour form. All binding goes through bindHour, which onBindViewHolder calls for each position
 * shown.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemClickListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnViewToggleListener;

import java.util.ArrayList;

/**
 * Adapter to show the hourly temperature
 */

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {
    protected Context context;
    /**
     * Passed to DateFormatter.formatDate for every row, so all rows use the one offset chosen at
     * construction.
     */
    private int gmtOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private boolean fahrenheit;
    private OnViewToggleListener clickListener;
    private OnItemClickListener touchListener;

    @Override
    public HourlyAdapter.HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HourlyAdapter.HourlyViewHolder holder, int position) {
        bindHour(holder, position);
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int gmtOffset, boolean fahrenheit, boolean use12Hour,
            OnViewToggleListener listener,
            OnItemClickListener touchListener) {
        this.context = context;
        this.gmtOffset = gmtOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = listener;
        this.touchListener = touchListener;
    }

    public HourlyViewHolder inflateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourlyViewHolder(v);
    }

    public void bindHour(final HourlyViewHolder holder, final int position) {
        DataHour hour = hours.get(position);

        holder.iconImage.setImageResource(WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon()));

        // Stored temperatures are treated as Fahrenheit, so 68.4 shows as 68 in Fahrenheit mode.
        // In Celsius mode they pass through WeatherUtils.fahrenheitToCelsius before Math.round.
        if (fahrenheit) {
            holder.tempText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.tempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        // The 1000L literal makes the multiplication run in long arithmetic. "HH:mm" gives a
        // 24-hour time such as 14:05, and "hh:mm a" gives a 12-hour time such as 02:05 followed by
        // a day-period marker.
        if (!use12Hour) {
            holder.timeText.setText(DateFormatter.formatDate(hour.getTime() * 1000L, gmtOffset, "HH:mm"));
        } else {
            holder.timeText.setText(DateFormatter.formatDate(hour.getTime() * 1000L, gmtOffset, "hh:mm a"));
        }

        // Probability of rain/snow
        StringBuilder rain = new StringBuilder();
        // A null probability shows 0%, and an unparseable one is caught and also shows 0%.
        // Otherwise the fraction is scaled and truncated, so "0.3" gives 30%.
        try {
            float probability = 0.0f;
            if (hour.getPrecipProbability() != null) {
                probability = Float.parseFloat(hour.getPrecipProbability());
            }
            rain.append((int) (probability * 100.0f));
        } catch (NumberFormatException ex) {
            rain.append("0");
        }
        rain.append("%");

        // The icon depends only on the precipitation type, so it is set even when the probability
        // fell back to 0%.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(hour.getPrecipType()));
        holder.rainText.setText(rain.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Holds the row's views, which are looked up once when the layout is inflated.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        public TextView tempText;
        public TextView timeText;
        public ImageView iconImage;
        public TextView rainText;
        public ImageView rainIcon;

        public HourlyViewHolder(View v) {
            super(v);
            timeText = (TextView) v.findViewById(R.id.tvHourItem);
            tempText = (TextView) v.findViewById(R.id.tvTemperature);
            iconImage = (ImageView) v.findViewById(R.id.iv_hourly_summary);
            rainText = (TextView) v.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = (ImageView) v.findViewById(R.id.iv_hourly_rain_probability);
            container = (LinearLayout) v.findViewById(R.id.ll_hour);
        }
    }
}
