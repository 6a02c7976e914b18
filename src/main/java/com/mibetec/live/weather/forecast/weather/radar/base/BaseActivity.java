/*
 * Abstract base activity that builds one Material dialog and subscribes itself to the
 * temperature-unit and wind-speed-unit notifiers in onCreate. onDestroy dismisses both dialogs,
 * nulls them and unsubscribes from the same two notifiers, so subclasses that override either
 * method must call super. It also passes every activity result to each non-null support fragment
 * and closes the soft keyboard after touches outside a focused EditText.
 */
package com.mibetec.live.weather.forecast.weather.radar.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.hourly.HourlyWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.touch.ItemTouchListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseActivityView, HourlyWeatherListener, ItemTouchListener {
    private ProgressDialog progressDialog;
    private MaterialDialog materialDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hide the soft keyboard when a touch ends outside the focused EditText
        View v = getCurrentFocus();

        // The event is dispatched first and focus is read again afterwards, so the bounds check
        // uses whichever view holds focus once the touch has been handled.
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are moved into the parent's frame by adding the view's
            // left/top and subtracting its on-screen origin; e.g. a view with left 20 drawn at
            // screen x 100, touched at raw x 150, gives x = 150 + 20 - 100 = 70.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // Only the finger lift counts; the right edge is exclusive and the bottom edge
            // inclusive.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                // Any exception while hiding the keyboard is ignored, so the dispatch result is
                // still returned.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMaterialDialog();
        // These registrations are paired with removeListener calls in onDestroy.
        WeatherConstants.temperatureUnitNotifier.addListener(this);
        WeatherConstants.windSpeedUnitNotifier.addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Each non-null fragment gets the result whatever its request code, and super runs only
        // after the loop.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, result);
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    private void initMaterialDialog() {
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    /**
     * Empty hook that BaseFrameLayout calls when it is constructed with this activity as its
     * context; subclasses may override it.
     */
    public void onBaseActivityReady() {

    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        hideMaterialDialog();
        // Nulling after dismissing means later hide calls find nothing to dismiss.
        materialDialog = null;
        progressDialog = null;
        WeatherConstants.temperatureUnitNotifier.removeListener(this);
        WeatherConstants.windSpeedUnitNotifier.removeListener(this);
        super.onDestroy();
    }
}
