package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.mibetec.live.weather.forecast.weather.radar.fragments.WeatherHomeFragment;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;

import java.util.ArrayList;

/**
 * Pager adapter to show the weather data of each address.
 */

public class AddressPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean active = true;

    public AddressPagerAdapter(FragmentManager fm, ArrayList<Address> locations) {
        super(fm);
        this.addresses = locations;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        initFragments();
    }

    private void initFragments() {
        fragments.clear();
        int size = addresses.size();
        // With more than one address, two extra pages wrap around the ends
        if (size > 1) {
            size += 2;
        }
        for (int i = 0; i < size; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int wrappedIndex = getWrappedIndex(position);
        if (fragments.get(position) == null)
            fragments.put(position, WeatherHomeFragment.newInstance(addresses.get(wrappedIndex), position != 1));
        return fragments.get(position);
    }

    /**
     * Maps a page position to an address index; the first and last pages wrap around.
     */
    public int getWrappedIndex(int position) {
        int wrappedIndex = addresses.size();
        if (position == 0) {
            wrappedIndex--;
        } else if (position == wrappedIndex + 1) {
            wrappedIndex = 0;
        } else {
            wrappedIndex = position - 1;
        }
        return wrappedIndex;
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        if (size > 1) {
            return size + 2;
        } else {
            return size;
        }
    }

    /**
     * Tell the fragment to reset its ad layout when necessary.
     */
    public void refreshPage(int pos) {
        int size = addresses.size();
        boolean active = true;
        // A single address has a single page, 0, and no wrap pages.
        if ((pos == 0 && size > 1) || pos == (size + 1)) {
            active = false;
        }
        if (fragments.get(pos) != null && active) {
            WeatherHomeFragment fragment = (WeatherHomeFragment) fragments.get(pos);
            fragment.updateAdLayout();
        }
    }

    /**
     * Tell the fragment to update its address
     */
    public void updatePage(int pos) {
        boolean active = true;
        int wrappedIndex = addresses.size();
        if (pos == 0) {
            // A single address has a single page, 0, and no wrap pages.
            active = wrappedIndex == 1;
            wrappedIndex--;
        } else if (pos == wrappedIndex + 1) {
            active = false;
            wrappedIndex = 0;
        } else {
            wrappedIndex = pos - 1;
        }
        if (fragments.get(pos) != null && active) {
            WeatherHomeFragment fragment = (WeatherHomeFragment) fragments.get(pos);
            fragment.updateAddress(addresses.get(wrappedIndex), wrappedIndex == 0);
            fragment.updateAdLayout();
        }
    }

    public void setPageAddress(int pos) {
        int wrappedIndex = addresses.size();
        if (pos == 0) {
            wrappedIndex--;
        } else if (pos == wrappedIndex + 1) {
            wrappedIndex = 0;
        } else {
            wrappedIndex = pos - 1;
        }
        if (fragments.get(pos) != null) {
            WeatherHomeFragment fragment = (WeatherHomeFragment) fragments.get(pos);
            fragment.updateAddress(addresses.get(wrappedIndex), wrappedIndex == 0);
        }
    }

    /**
     * Rebuilds every page after the shared address list has changed.
     */
    public void notifyDataChanged() {
        initFragments();
        notifyDataSetChanged();
    }

    /**
     * No page is kept on a data change, so none shows an address that has moved or gone.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Get the address count in the pager adapter
     */
    public int getAddressCount() {
        return addresses == null ? 0 : addresses.size();
    }

}
