/*
 * Abstract frame layout that stores its context when that context is a BaseActivity and calls the
 * activity's onBaseActivityReady hook during construction; for any other context getBaseActivity
 * returns null. Subclasses supply initView.
 */
package com.mibetec.live.weather.forecast.weather.radar.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements BaseFrameView {
    private BaseActivity activity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.onBaseActivityReady();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void initView();
}
