/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled, and whose page changes and
 * touch handling never let an exception escape. While paging is off, or the pager has no children
 * or an empty adapter, both touch hooks return false. The pager then neither intercepts nor
 * consumes gestures, and they stay with its child views.
 */
package com.mibetec.live.weather.forecast.weather.radar.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true and only setPagingEnabled changes it; it gates touch paging but not calls to
     * setCurrentItem.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        // Any exception the superclass throws is logged and not rethrown, so callers never see a
        // failed page change.
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Touches are forwarded only when paging is on, there is at least one child, and the
            // adapter is absent or its getCount() is not zero.
            if (this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0)) {
                return super.onTouchEvent(event);
            }

        } catch (Exception e) {
        }

        // Reached when the condition fails or the superclass throws; unlike setCurrentItem, the
        // exception is not logged here.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {

            if (this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0)) {
                return super.onInterceptTouchEvent(event);
            }

        } catch (Exception e) {
        }

        return false;
    }

}
