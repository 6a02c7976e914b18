package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;

import java.util.List;

public class GuideAdapter extends s {
    /**
     * Kept by reference, not copied, so later edits by the caller show here.
     */
    List<GuideItem> guideItems;

    public GuideAdapter(n supportFragmentManager, List<GuideItem> guideItems) {
        super(supportFragmentManager);
        this.guideItems = guideItems;
    }

    @Override
    public i a(int position) {
        // Builds a new page from the item at position. A position outside the list throws.
        return PagerWidgetGuideItem.newInstance(guideItems.get(position));
    }

    @Override
    public int b() {
        // Read on every call, so it follows the shared list.
        return guideItems.size();
    }

}
