/*
 * onCreate reads the first address, shows its cached forecast through showWeather, adds the window
 * and then asks WeatherRequester for a fresh one. onSuccess saves that forecast under latLng and
 * rebuilds the pager, and onDestroy takes the window down. address, latLng and overlayView are set
 * in onCreate and read by the callbacks. overlayView stays null when onCreate stops early and is
 * nulled again on destroy, and both onSuccess and onDestroy test it. The service is itself the
 * indicator, toggle and request listener, so the pages report back into it.
 */
package com.mibetec.live.weather.forecast.weather.radar.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.adapter.LockScreenPagerAdapter;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestCallback;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.WeatherRequester;
import com.mibetec.live.weather.forecast.weather.radar.util.AppIntents;
import com.mibetec.live.weather.forecast.weather.radar.util.NotificationChecker;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnViewToggleListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.indicator.CirclePageIndicatorLockScreen;
import com.mibetec.live.weather.forecast.weather.radar.weather.indicator.PageIndicator;
import com.utility.DebugLog;

import java.util.List;

/**
 * The lock-screen overlay: a full-screen window, shown over the keyguard, that holds the two-page
 * LockScreenPagerAdapter for the first address. LockScreenReceiver starts it on screen-on. Cached
 * weather is shown at once and replaced when a fresh forecast arrives. The unlock bar, switching
 * the lock screen off, and the share, rate and camera buttons close it.
 */
public class LockScreen extends Service implements PageIndicator, OnViewToggleListener, RequestCallback {
    private WindowManager windowManager;
    private View overlayView;
    private ViewPager viewPager;
    private LockScreenPagerAdapter adapter;
    private Address address;
    /**
     * The weather cache key, "lat,lng"; it stays null when the first address has no location, and
     * then no request is sent.
     */
    private String latLng;

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the screen-on watcher alive after a boot, when the receiver started this directly.
        startService(new Intent(this, ServiceLockScreen.class));
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // ServiceLockScreen has already been started above, so the screen-on watcher keeps running
        // even when this overlay stops here without inflating anything.
        if (addresses.isEmpty() || !WeatherUtils.hasOverlayPermission(this)) {
            stopSelf();
            return;
        }
        address = addresses.get(0);
        overlayView = LayoutInflater.from(this).inflate(R.layout.view_lock_screen, null);
        viewPager = (ViewPager) overlayView.findViewById(R.id.vp_lock_screen);
        // An address without geometry still gets an overlay, with null weather handed to the
        // adapter.
        Location location = address.getGeometry() == null ? null : address.getGeometry().getLocation();
        WeatherEntity weather = null;
        if (location != null) {
            latLng = location.getLat() + "," + location.getLng();
            weather = ApplicationModules.getInstants().getWeatherData(this, latLng);
        }
        // The first showWeather call finds adapter null, so there is no receiver to unregister
        // yet.
        showWeather(weather);
        ((CirclePageIndicatorLockScreen) overlayView.findViewById(R.id.circle_pager)).setViewPager(viewPager);

        // From API 26, overlays from other apps must use TYPE_APPLICATION_OVERLAY, and TYPE_PHONE
        // is refused there.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Full-screen, drawn over the keyguard by FLAG_SHOW_WHEN_LOCKED, and translucent so
        // transparent parts of the layout show through; with no not-focusable flag the window
        // takes touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, params);

        // Passing 0 when nothing is cached makes the age check fail, so a first fetch is always
        // made.
        if (location != null) {
            // The requester answers onError at once while the cached forecast is under 15 minutes old.
            new WeatherRequester(RequestTag.LOCK_WEATHER, this).getWeatherData(location.getLat(), location.getLng(), weather == null ? 0 : weather.getUpdatedTime());
        }
    }

    /**
     * A new adapter is built for each forecast rather than updating the old one, and the old
     * adapter's time receiver is unregistered first, so only one stays registered.
     */
    private void showWeather(WeatherEntity weather) {
        if (adapter != null) {
            adapter.unregisterTimeReceiver();
        }
        adapter = new LockScreenPagerAdapter(this, weather, address.getFormatted_address(), this, null, this, new NotificationChecker(this), viewPager);
        // Replacing the adapter destroys the old pages, which unregisters the old adapter.
        viewPager.setAdapter(adapter);
    }

    /**
     * Stamps the forecast with the time it arrived, so the next 15-minute check counts from now.
     * It is stored under the key onCreate read and redrawn only while the window is still up. A
     * response that parses to null is dropped and the cached pages stay.
     */
    @Override
    public void onSuccess(RequestTag requestTag, String response, String extra) {
        WeatherEntity weather = WeatherUtils.parseWeather(response);
        if (weather != null) {
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(address.getFormatted_address());
            ApplicationModules.getInstants().saveWeatherData(this, latLng, weather);
            if (overlayView != null) {
                showWeather(weather);
            }
        }
    }

    /**
     * The cached or empty pages stay on screen, which is also the result when the cache is fresh.
     */
    @Override
    public void onError(RequestTag requestTag, int errorCode, String errorMessage) {
    }

    /**
     * stopSelf leads to onDestroy, which removes the window; onViewToggled ends here too.
     */
    @Override
    public void unlock() {
        stopSelf();
    }

    // Nothing here times out, so touches need no answer.
    @Override
    public void onUserInteraction() {
    }

    /**
     * Empty, so a touch on the unlock bar changes nothing until unlock is called.
     */
    @Override
    public void onUnlockBarTouched() {
    }

    /**
     * Ids other than the three buttons return before unlock, so other toggles leave the overlay
     * up. For the three, the overlay closes even if starting the action threw, since the exception
     * is only logged.
     */
    @Override
    public void onViewToggled(View view, boolean isOn) {
        int id = view.getId();
        try {
            if (id == R.id.iv_share_details_lock) {
                AppIntents.shareApp(this);
            } else if (id == R.id.iv_rate_details_lock) {
                WeatherUtils.rateApp(this);
            } else if (id == R.id.iv_camera_lock) {
                // The context is a service, not an activity, so the camera needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                return;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        unlock();
    }

    @Override
    public void onDestroy() {
        // overlayView is non-null only after onCreate got past its early stop, so adapter,
        // viewPager and windowManager are all set here; it is nulled so a late onSuccess does not
        // rebuild pages on a removed view.
        if (overlayView != null) {
            adapter.unregisterTimeReceiver();
            viewPager.setAdapter(null);
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
