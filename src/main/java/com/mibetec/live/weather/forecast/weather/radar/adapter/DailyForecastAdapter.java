/*
 * Binds one row per DataDay into a RecyclerView: the formatted date, a weather icon, the high and
 * low temperature, and the precipitation chance with its icon. onCreateViewHolder and
 * onBindViewHolder only delegate to inflateViewHolder and bindDay, which are public so the same
 * steps can also be called directly. The unit flag, time zone and listeners are fixed at
 * construction. When a click listener is given, each date is underlined and a tap on it reports
 * the row position.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemStateListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnViewToggleListener;

import java.util.ArrayList;

/**
 * Adapter to list the daily view
 */
public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {
    protected Context context;
    private ArrayList<DataDay> days;
    /**
     * Passed to WeatherUtils.formatDay, so every row's date is formatted for this same zone.
     */
    private String timeZoneId;
    /**
     * Selects the unit shown. True displays the stored temperatures rounded as they are, and false
     * passes them through WeatherUtils.fahrenheitToCelsius before rounding.
     */
    private boolean fahrenheit;
    private OnViewToggleListener listener;
    private OnItemStateListener clickListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean fahrenheit,
            OnViewToggleListener listener,
            OnItemStateListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.fahrenheit = fahrenheit;
        this.listener = listener;
        this.clickListener = clickListener;
    }

    @Override
    public DailyForecastAdapter.DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DailyForecastAdapter.DailyViewHolder holder, int position) {
        bindDay(holder, position);
    }

    public DailyViewHolder inflateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DailyViewHolder(v);
    }

    public void bindDay(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);

        String dateText = WeatherUtils.formatDay(day.getTime(), timeZoneId, context);
        // The underline marks the date as tappable and is added only when a click listener exists.
        // From Android N the two-argument Html.fromHtml is used with legacy mode, because older
        // versions only have the one-argument form.
        if (clickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + dateText + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + dateText + "</u>"));
            }
        } else {
            holder.dayText.setText(dateText);
        }
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon()));

        long maxFahrenheit = Math.round(day.getTemperatureMax());
        long minFahrenheit = Math.round(day.getTemperatureMin());
        long maxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Stored values are treated as Fahrenheit. In Fahrenheit mode Math.round turns a max of
        // 71.6 into 72. In Celsius mode the value is converted first and then rounded.
        if (fahrenheit) {
            if (maxFahrenheit < 10 && maxFahrenheit >= 0) {
                holder.minText.setText("" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minText.setText("" + Math.round(day.getTemperatureMin()));
            }

            if (minFahrenheit < 10 && minFahrenheit >= 0) {
                holder.maxText.setText("" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            if (maxCelsius < 10 && maxCelsius >= 0) {
                holder.maxText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if (minCelsius < 10 && minCelsius >= 0) {
                holder.minText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Set the rain drop or snow flake icon based on weather type (i.e. snow or rain)
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(day.getPrecipType()));

        // The probability arrives as a string fraction, so "0.5" becomes 50%. A null value gives
        // 0%, and text that fails to parse is caught and also shows 0%. The int cast truncates, so
        // "0.555" gives 55 rather than 56.
        StringBuilder rain = new StringBuilder();
        try {
            float probability = 0.0f;
            if (day.getPrecipProbability() != null) {
                probability = Float.parseFloat(day.getPrecipProbability());
            }
            rain.append((int) (probability * 100.0f));
        } catch (NumberFormatException ex) {
            rain.append("0");
        }
        rain.append("%");

        holder.rainText.setText(rain.toString());

        // The listener is set only when a click listener exists. bindDay runs again for each
        // reused holder, so the lambda always carries the position of the row it is currently
        // bound to.
        if (clickListener != null) {
            holder.dayText.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.onItemChecked(view, position, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the days list passed in, which the adapter keeps itself rather than a
        // copy.
        return days.size();
    }

    /**
     * Caches the row's views once per inflated layout, so binding only has to set their values.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minText;
        public TextView maxText;
        public TextView rainText;
        public RelativeLayout container;
        public ImageView rainIcon;
        public ImageView weatherIcon;

        public DailyViewHolder(View v) {
            super(v);
            dayText = (TextView) v.findViewById(R.id.tvDayItem);
            minText = (TextView) v.findViewById(R.id.tvMinTemperature);
            maxText = (TextView) v.findViewById(R.id.tvMaxTemperature);
            rainText = (TextView) v.findViewById(R.id.tv_rain_probability);
            rainIcon = (ImageView) v.findViewById(R.id.iv_rain_probability);
            weatherIcon = (ImageView) v.findViewById(R.id.ivIconDay);
            container = (RelativeLayout) v.findViewById(R.id.rl_day);
        }
    }

}
