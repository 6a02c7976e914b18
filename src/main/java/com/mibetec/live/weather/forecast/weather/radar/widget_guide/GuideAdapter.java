/*
 * Pages a list of GuideStep entries through a ViewPager fragment adapter: each position builds a
 * new PagerWidgetGuideItem from the step at that index, and the page count is always the list
 * size.
 */
package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuideAdapter extends FragmentStatePagerAdapter {
    List<GuideStep> guideItems;

    public GuideAdapter(FragmentManager supportFragmentManager, List<GuideStep> guideItems) {
        super(supportFragmentManager);
        this.guideItems = guideItems;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(guideItems.get(position));
    }

    @Override
    public int getCount() {
        return guideItems.size();
    }

}
