/*
 * Lists saved addresses in a RecyclerView in one of two modes. In normal mode each row shows a
 * delete button, and a tap is reported to the OnItemStateListener. In selection mode the delete
 * button is hidden, a tap toggles the row's formatted address in a selection list, and selected
 * rows are highlighted. A delete goes through a confirmation dialog and then removes either one
 * row by index or every selected address by its text, after which OnAddressChangeListener is told.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for showing the stored location
 */

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private OnItemStateListener clickListener;
    private OnAddressChangeListener changeListener;
    private Context context;
    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Selection is tracked by formatted address text, not by position, so two saved addresses with
     * the same text are selected and highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode,
                           OnItemStateListener listener, OnAddressChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.clickListener = listener;
        this.changeListener = changeListener;
    }

    /**
     * Returns the adapter's own list, so changes the caller makes show up in the highlights at the
     * next bind.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction drops the current selection and rebinds every row, so the
     * delete button and highlight follow the new mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isNothingSelected() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationAdapter.LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LocationAdapter.LocationViewHolder holder, int position) {
        bindLocation(holder, position);
    }

    public LocationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(v);
    }

    /**
     * Rows are recycled, so the background is reset to transparent before any highlight is
     * applied. Without that reset, a reused row could keep another row's highlight.
     */
    public void bindLocation(LocationViewHolder holder, final int position) {
        // Default color
        holder.container.setBackgroundColor(Color.TRANSPARENT);
        if (selectionMode) {
            // Hide delete button in selection mode
            holder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                // Highlight the selected item
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        holder.addressText.setText(addresses.get(position).getFormatted_address());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(position);
            }
        });
        // selectionMode is read inside the listener, so a tap follows the mode in force when it
        // happens, not when the row was bound.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    clickListener.onItemChecked(view, position, false);
                }
            }
        });
    }

    /**
     * Adding or removing one address rebinds all rows, because the highlight is set only in
     * bindLocation.
     */
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    /**
     * The position is used only outside selection mode. In selection mode a confirmed delete
     * removes all selected addresses instead. Cancel does nothing.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (selectionMode) {
                    deleteSelected();
                } else deleteAt(position);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
        builder.show();
    }

    /**
     * Addresses are removed from storage by their text. The adapter's own list is not changed
     * here, and the change listener is the only notice sent.
     */
    private void deleteSelected() {
        for (int index = 0; index < selectedAddresses.size(); index++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(index));
        }
        selectedAddresses.clear();
        changeListener.onAddressChanged();
    }

    /**
     * The row is removed from both the list and the stored data at the same index, so the two must
     * be in the same order. notifyItemRangeChanged rebinds the rows that follow, so their click
     * listeners pick up their new positions. For example, deleting row 1 of 4 rebinds rows from 1
     * onward. Any exception is printed and skips the remaining steps.
     */
    private void deleteAt(int position) {
        try {
            addresses.remove(position);
            Preference.removeDataBase(context, position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, addresses.size());
            changeListener.onAddressChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout container;

        public LocationViewHolder(View v) {
            super(v);
            addressText = (TextView) v.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) v.findViewById(R.id.ivDelete);
            container = (LinearLayout) v.findViewById(R.id.ll_my_location);
        }
    }

    /**
     * Called after a confirmed delete in either mode has gone through.
     */
    public interface OnAddressChangeListener {
        void onAddressChanged();
    }
}
