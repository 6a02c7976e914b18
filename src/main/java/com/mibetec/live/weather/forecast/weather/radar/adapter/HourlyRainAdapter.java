/*
 * Binds hourly rows into a RecyclerView with a weather icon, a rain or snow chance and the
 * formatted hour, and reports taps and touches on each row. The icon comes from the hour's icon
 * code, except that a summary mentioning "humid" switches it to a humidity drawable. The time
 * column is resized for 24-hour or 12-hour text before the time is set. The row container sends
 * clicks to an OnViewToggleListener and every touch event to an OnItemClickListener.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * Adapter to show hourly weather data
 */

public class HourlyRainAdapter extends RecyclerView.Adapter<HourlyRainAdapter.HourlyRainViewHolder> {
    protected Context context;
    public int position = 0;
    private int gmtOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private boolean fahrenheit;
    private OnViewToggleListener clickListener;
    private OnItemClickListener touchListener;

    @Override
    public HourlyRainAdapter.HourlyRainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HourlyRainAdapter.HourlyRainViewHolder holder, int position) {
        bindHour(holder, position);
    }

    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours, int gmtOffset, boolean fahrenheit, boolean use12Hour,
            OnViewToggleListener clickListener,
            OnItemClickListener touchListener) {
        this.context = context;
        this.gmtOffset = gmtOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public HourlyRainViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new HourlyRainViewHolder(v);
    }

    public void bindHour(HourlyRainViewHolder holder, final int position) {
        DataHour hour = hours.get(position);

        int defaultResource = WeatherUtils.getIconResource(hour.getIcon());
        // The check ignores letter case, so a summary such as "Humid and Overcast" matches and
        // overrides the icon code.
        if (hour.getSummary().toLowerCase().contains("humid")) {
            defaultResource = R.drawable.humidity_min;
        }
        holder.iconImage.setImageResource(defaultResource);

        // Any failure while parsing the probability, including a null value or non-numeric text,
        // hides the whole rain row instead of showing a value. Math.round is used, so "0.25" shows
        // as 25%. A type of snow in any letter case picks the snow icon, and any other type or
        // null picks the rain icon.
        try {
            holder.rainText.setText(Math.round(Float.parseFloat(hour.getPrecipProbability()) * 100f) + "%");
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainContainer.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.rainContainer.setVisibility(View.GONE);
        }

        // The width is given in dp and converted for the device: 50dp for the 24-hour form, and
        // 70dp for the longer 12-hour form with its day-period marker.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();
        if (!use12Hour) {
            params.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.timeText.setText(DateFormatter.formatDate(hour.getTime() * 1000L, gmtOffset, "HH:mm"));
        } else {
            params.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour text is lowercased and every period is removed, so a marker written as
            // "P.M." ends up as "pm".
            holder.timeText.setText(DateFormatter.formatDate(hour.getTime() * 1000L, gmtOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }

        // The params are set back on the view so the changed width is applied at the next layout.
        holder.timeText.setLayoutParams(params);

        // Clicks are reported with false as the second argument. With no listener a click does
        // nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onViewToggled(view, false);
                }
            }
        });

        // Returning false leaves the event unconsumed, so the click listener above still receives
        // the tap. The touch listener is called for every touch event, such as down, move and up,
        // not once per tap.
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListener.onItemClick(view, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourlyRainViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageView iconImage;
        public TextView rainText;
        public ImageView rainIcon;
        private LinearLayout container;
        public LinearLayout rainContainer;

        public HourlyRainViewHolder(View v) {
            super(v);
            timeText = (TextView) v.findViewById(R.id.tvHourItem);
            iconImage = (ImageView) v.findViewById(R.id.ivIconHourly);
            rainText = (TextView) v.findViewById(R.id.tvRainChanceValue);
            rainIcon = (ImageView) v.findViewById(R.id.ivIconRainChance);
            container = (LinearLayout) v.findViewById(R.id.ll_hour);
            rainContainer = (LinearLayout) v.findViewById(R.id.llRainChance);
        }
    }
}
