/*
 * Draws a horizontal row of circles, one per page of the attached pager's adapter, filling the
 * circle of the selected page and outlining the rest. setViewPager makes this view the pager's
 * page change listener and reads its current item. Later selections arrive through onPageSelected,
 * which updates currentPage and redraws. All three page callbacks are passed on to the separately
 * set listener when it is not null. The page count is read from the adapter on every draw, so it
 * is zero until a pager with an adapter is set.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles under a pager, one for each page, with the current page filled. It listens to
 * the pager itself and hands every page event on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicatorLockScreen extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Circle radius in pixels; the constructor's default is 4 dp, which is 8 px at density 2.
     */
    private float radius;
    /**
     * Compared with each circle index in onDraw; a value outside 0..count-1 leaves every circle
     * unfilled.
     */
    private int currentPage;
    protected ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // The single listener slot, so setting the same pager again does not add a second one.
        pager.setOnPageChangeListener(this);
        // Read now because onPageSelected only reports later changes.
        currentPage = getPageIndex(pager.getCurrentItem());
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Layout again, not just redraw, because onMeasure derives the height from the radius.
        requestLayout();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    protected int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    protected int getPageIndex(int position) {
        return position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Diameter plus 2 px, rounded up, plus padding: radius 8 gives 18 px before padding, and
        // resolveSize then fits that to the parent's spec.
        int height = (int) Math.ceil(2 * radius + 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        // Centres are three radii apart, which leaves one radius of space between neighbouring
        // circles.
        float gap = 3 * radius;
        // The row is centred: 3 pages with a radius of 10 px span 20 + 2 * 30 = 80 px.
        float left = (getWidth() - gap * (count - 1)) / 2;
        float top = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, top, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The mapped index is stored here, but the listener still gets the raw position.
        currentPage = getPageIndex(position);
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
