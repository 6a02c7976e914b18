/*
 * Hides the soft keyboard when a touch ends outside the focused text field, and hands each
 * activity result to every attached fragment before the default handling. One static field holds
 * the last instance created or resumed. A back key press becomes a call to finishSafely, whose
 * flag lets finish run once until onStop clears it.
 */
package com.mibetec.live.weather.forecast.weather.radar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;

/**
 * Base for the app's activities. It records the latest created or resumed activity, gives empty
 * network callbacks for subclasses to override, and routes the back key through finishSafely.
 */
public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, RequestCallback {
    /**
     * Shared by all subclasses. Each onCreate and onResume overwrites it, so it holds whichever
     * ran last; it stays null until the first onCreate.
     */
    private static BaseActivity instance;
    /**
     * Set by the first finishSafely call so that later calls skip finish; onStop puts it back to
     * false.
     */
    private boolean finishing = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before the event is dispatched, so the check below is about the view that
        // was focused when the touch arrived.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null) {
                return ret;
            }
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the coordinate space of w's parent. For example,
            // a view at screen x 100 with left 20 and a touch at raw x 50 gives x = 50 + 20 - 100
            // = -30, which is left of 20 and so outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w
                    .getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception e) {
                    // the focused view may already be gone
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so the framework does not restore saved
        // fragment or view state for any subclass.
        super.onCreate(null);
        instance = BaseActivity.this;

    }


    @Override
    protected void onResume() {
        super.onResume();
        instance = BaseActivity.this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Null entries in the fragment list are skipped, and any exception while forwarding is
            // swallowed so that super still runs.
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag != null)
                    frag.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSuccess(RequestTag tag, String response, String extra) {

    }

    @Override
    public void onError(RequestTag tag, int error, String errorMessage) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, super.onKeyDown is never called; the activity finishes through
        // finishSafely instead.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        } else {
            finishSafely();
            return false;
        }
    }


    public Context asContext() {
        return BaseActivity.this;
    }

    /**
     * Returns null if no BaseActivity has been created yet.
     */
    public static BaseActivity getInstance() {
        return instance;
    }

    protected synchronized void finishSafely() {
        if (!finishing) {
            finishing = true;
            super.finish();
        }
    }
}
