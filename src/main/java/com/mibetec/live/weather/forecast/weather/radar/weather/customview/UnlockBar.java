package com.mibetec.live.weather.forecast.weather.radar.weather.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mibetec.live.weather.forecast.weather.radar.R;

/**
 * Slide to unlock: a round thumb that the user drags along the bar. Let go at the far end, the bar
 * calls onUnlock once; let go anywhere else, the thumb goes back to the start.
 */
public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float thumbOffset;
    private OnUnlockListener listener;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the thumb back at the start; this never calls onUnlock.
     */
    public void reset() {
        thumbOffset = 0;
        invalidate();
    }

    private float maxOffset() {
        return getWidth() - getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, trackPaint);
        canvas.drawText(getContext().getString(R.string.unlock_bar_hint), getWidth() / 2f,
                radius - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.drawCircle(thumbOffset + radius, radius, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a drag, and the pager around must not take it.
                if (event.getX() > thumbOffset + getHeight()) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                thumbOffset = Math.max(0, Math.min(maxOffset(), event.getX() - getHeight() / 2f));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean unlocked = thumbOffset >= maxOffset();
                reset();
                if (unlocked && listener != null) {
                    listener.onUnlock();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return false;
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
