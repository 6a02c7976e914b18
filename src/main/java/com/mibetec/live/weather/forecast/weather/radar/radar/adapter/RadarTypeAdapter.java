/*
 * Shows radar types as tappable rows. The row whose type matches selectedType, ignoring case, gets
 * the active icon, background and black text; the others get the plain icon and white text. A tap
 * hands that RadarType to the select listener. The adapter never changes its own selection; that
 * happens only when the owner calls setSelectedType.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.models.radar.RadarType;
import com.mibetec.live.weather.forecast.weather.radar.radar.menu.RadarTypeSelectListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RadarType> radarTypes;
    private RadarTypeSelectListener listener;
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarTypeSelectListener listener, String selectedType) {
        this.context = context;
        // The list is stored, not copied, so changes the caller makes to it show up here once the
        // adapter is notified.
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    /**
     * Rebinds every row because both the old and the new highlighted rows must change; with null,
     * no row matches and all are drawn inactive.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RadarTypeViewHolder) holder, position);
    }

    /**
     * Every row uses item_menu_drop, since getItemViewType always returns 0 and viewType is not
     * consulted.
     */
    public RadarTypeViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    public void bindItem(RadarTypeViewHolder holder, int position) {
        RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);

        // Both branches set icon, background and text color, because a recycled holder keeps the
        // styling of the row it showed last.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A new listener is attached on each bind, so the click reports the RadarType now at this
        // position, not one from an earlier use of the holder.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_type_map_radar);
            iconView = view.findViewById(R.id.iv_type_map_radar);
            container = view.findViewById(R.id.view_type_radar_item);

        }
    }
}
