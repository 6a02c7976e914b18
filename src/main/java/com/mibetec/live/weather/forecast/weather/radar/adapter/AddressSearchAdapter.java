/*
 * Backs a list of address search results. Each row shows one address's formatted text and reports
 * a tap to the supplied OnItemStateListener with that row's position. Rows are recycled through a
 * SearchViewHolder kept in the view's tag, so findViewById runs only when a row is first inflated.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemStateListener;

import java.util.ArrayList;

/**
 * Adapter to show the address when the user searches the location
 */

public class AddressSearchAdapter extends BaseAdapter {

    /**
     * The adapter keeps the caller's list itself rather than a copy, so the count and rows reflect
     * whatever that list holds when the list view asks.
     */
    private ArrayList<Address> addresses;
    private OnItemStateListener listener;
    private Context context;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, OnItemStateListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the id, so an id stays with a position, not with an address,
        // when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // A null convertView means no recycled row is available. Otherwise the holder saved in the
        // row's tag is reused.
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = viewInflater.inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The click listener is replaced on every bind, so a recycled row reports its current
        // position rather than the one it was first inflated for. The third argument is always
        // false here.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemChecked(view, position, false);
            }
        });

        return convertView;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
