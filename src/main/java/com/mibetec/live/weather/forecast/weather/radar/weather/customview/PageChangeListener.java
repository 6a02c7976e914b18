package com.mibetec.live.weather.forecast.weather.radar.weather.customview;

import android.support.v4.view.ViewPager;

import com.mibetec.live.weather.forecast.weather.radar.adapter.AddressPagerAdapter;
import com.mibetec.live.weather.forecast.weather.radar.custom.CustomViewPager;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;

import java.util.ArrayList;

/**
 * Loads the address of each page the user swipes to. With more than one address the pager has an
 * extra page at each end (the last address before the first, the first after the last); once the
 * pager rests on one of those, it jumps without animation to the page of the same address.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private CustomViewPager pager;
    private AddressPagerAdapter adapter;
    private ArrayList<Address> addresses;

    public PageChangeListener(CustomViewPager pager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Posted: a page selected right after the adapter was set is built only at the next layout.
        pager.post(() -> adapter.setPageAddress(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addresses.size();
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2) {
            return;
        }
        if (pager.getCurrentItem() == 0) {
            pager.setCurrentItem(size, false);
        } else if (pager.getCurrentItem() == size + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
