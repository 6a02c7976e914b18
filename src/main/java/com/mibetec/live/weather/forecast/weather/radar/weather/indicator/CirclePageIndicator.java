package com.mibetec.live.weather.forecast.weather.radar.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

import com.mibetec.live.weather.forecast.weather.radar.adapter.AddressPagerAdapter;

/**
 * The circle indicator of the address pager. That pager wraps around with an extra page at each
 * end, so there is one circle per address and an end page fills the circle of the address it
 * shows.
 */
public class CirclePageIndicator extends CirclePageIndicatorLockScreen {

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getPageCount() {
        if (viewPager != null && viewPager.getAdapter() instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) viewPager.getAdapter()).getAddressCount();
        }
        return super.getPageCount();
    }

    @Override
    protected int getPageIndex(int position) {
        if (viewPager != null && viewPager.getAdapter() instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) viewPager.getAdapter()).getWrappedIndex(position);
        }
        return position;
    }
}
