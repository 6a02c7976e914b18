/*
 * Runs the home screen: a pager of saved addresses with one advertisement entry kept last, a
 * splash phase that may end in an interstitial, and the permission, GPS and network dialogs that
 * lead to location detection. onCreate registers five receivers, builds the views and starts the
 * splash timer; when the splash ends, initAfterLoad either enqueues LocationService or asks for a
 * permission or a settings change, and settings screens report back through onActivityResult by
 * request code. Broadcasts on the location and connectivity actions start background tasks whose
 * results replace the addresses list on the main thread, then rebuild or notify the pager. Flags
 * such as pendingGps, stopped and pendingSplashAd carry state between dialogs, ad callbacks and
 * tasks, while finishSafely and the up action run handleBack, which pops fragments, closes the
 * drawer or starts the exit flow.
 */
package com.mibetec.live.weather.forecast.weather.radar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mibetec.live.weather.forecast.weather.radar.adapter.AddressPagerAdapter;
import com.mibetec.live.weather.forecast.weather.radar.activities.BaseActivity;
import com.mibetec.live.weather.forecast.weather.radar.activities.MyLocationActivity;
import com.mibetec.live.weather.forecast.weather.radar.network.LocationRequester;
import com.mibetec.live.weather.forecast.weather.radar.network.MoreAppsRequester;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.custom.CustomViewPager;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.AppIntents;
import com.mibetec.live.weather.forecast.weather.radar.util.PermissionHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.PlaceStore;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.fragments.DailyFragment;
import com.mibetec.live.weather.forecast.weather.radar.fragments.HourlyListFragment;
import com.mibetec.live.weather.forecast.weather.radar.fragments.NavigationDrawerFragment;
import com.mibetec.live.weather.forecast.weather.radar.fragments.WeatherHourlyFragment;
import com.mibetec.live.weather.forecast.weather.radar.lib.EmailSender;
import com.mibetec.live.weather.forecast.weather.radar.lib.LibraryInitializer;
import com.mibetec.live.weather.forecast.weather.radar.models.FamousCity;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Geometry;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Location;
import com.mibetec.live.weather.forecast.weather.radar.models.LocationNetwork;
import com.mibetec.live.weather.forecast.weather.radar.news.WeatherNewsHelper;
import com.mibetec.live.weather.forecast.weather.radar.radar.RadarActivity;
import com.mibetec.live.weather.forecast.weather.radar.service.LocationService;
import com.mibetec.live.weather.forecast.weather.radar.service.NotificationService;
import com.mibetec.live.weather.forecast.weather.radar.service.ServiceLockScreen;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.DebouncedClickListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnResultListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.customview.PageChangeListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.indicator.CirclePageIndicator;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonObject;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnResultListener {
    /**
     * Assigned in onCreate once the views and splash timer are set up, so it points at the most
     * recently created home activity.
     */
    public static MainActivity instance;
    /**
     * Shared monitor for the handleResult methods of the three background tasks, held while they
     * rebuild or notify the pager and move its current item; those methods run from onPostExecute,
     * on the main thread.
     */
    private static String syncLock = "syncUpdateUI";
    View splashView;
    private RelativeLayout optionLayout;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private CustomViewPager viewPager;
    private AddressPagerAdapter pagerAdapter;
    private InterstitialAd interstitialAd;
    InterstitialAd exitInterstitialAd;
    /**
     * Set by showInterstitialOrExit right before it shows the interstitial; onAdOpened consumes it
     * and opens the exit dialog beneath the ad, so the dialog is already waiting when the ad
     * closes. Without this flag, an interstitial shown by the splash or by back navigation would
     * also raise the exit dialog.
     */
    private volatile boolean showExitAfterAd = false;
    /**
     * Set by onSplashFinished when it shows the interstitial; onAdClosed consumes it to hide the
     * loading overlay and run initAfterLoad, so startup setup waits for the ad to close. An ad
     * closed after any other showing leaves it false and skips that setup.
     */
    private volatile boolean pendingSplashAd = false;
    private ProgressDialog progressDialog;
    private AlertDialog gpsDialog, exitDialog;
    private LinearLayout locationLayout;
    private boolean currentLocationEnabled;
    private Toolbar toolbar;
    private TextView titleText;
    /**
     * Posted by startMarquee three seconds after a title change. It switches the title from an end
     * ellipsis to a marquee; a repeat limit of -1 makes the scroll repeat forever, and the scroll
     * runs only while the view is selected, which initViews sets.
     */
    Runnable marqueeRunnable = new Runnable() {
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };
    private String currentTitle;
    private ImageView homeImage, locationImage, giftImage, lockImage;
    private ConnectivityManager connectivityManager;
    private com.afollestad.materialdialogs.MaterialDialog dialog;
    private TextView lockText;
    private LinearLayout lockLayout;
    /**
     * Only exitRunnable and postExit use this handler; exitRunnable sets it to null once it
     * finishes the activity.
     */
    private Handler handler = new Handler();
    /**
     * Polls every 100 ms after postExit starts it, waiting for EmailSender to report that the exit
     * may proceed. When it does, it resets that flag so a later exit waits again, removes its own
     * callbacks and finishes the activity.
     */
    private Runnable exitRunnable = new Runnable() {
        public void run() {
            if (EmailSender.isExitReady()) {
                EmailSender.setExitReady(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Resource shown behind the pager when no fragment is up, recorded by setHomeImage; onCreate
     * sets it to bg1. While it is still 0, setHomeBackground falls back to bg1 itself.
     */
    private int defaultBackground;
    /**
     * Receives lock-screen on and off results tagged LOCK_HOME and is set through
     * setStateListener. The lock button, the turn-off dialog and the 1102 result call it with no
     * null check, so it must be set before any of them runs.
     */
    private OnResultListener lockStateListener;
    private LinearLayout titleLayout;

    CountDownTimer splashTimer;
    private LocationRequester locationRequester;

    /**
     * True when the activity was launched with KEY_HAS_WIDGET; while true, each pager rebuild in
     * onAddressesUpdated and LocationIpTask reselects widgetLocation. A tap on the location button
     * clears it so the detected place is not replaced by the widget's place.
     */
    private boolean hasWidget = false;
    /**
     * Read from the launch intent in the pager setup that initViews posts; it stays null until
     * then, and selectAddress leaves the page unchanged for a null name because no address matches
     * it.
     */
    private String widgetLocation;

    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    /**
     * Public handles to detail fragments; refreshViews reloads their banners when they are
     * non-null, and handleBack drops all three when it pops the fragment stack.
     */
    public WeatherHourlyFragment weatherFragment;
    public HourlyListFragment searchFragment;
    public DailyFragment detailFragment;

    private PageChangeListener pageListener;
    private CirclePageIndicator indicator;
    /**
     * Pager entries in display order, rebuilt in place with clear and addAll and each time
     * finished by ensureAdItem, which keeps a single advertisement entry last. setupViewPager
     * hands this list to the adapter and page listener, and openRadar, selectAddress and
     * setupViewPager index into it directly.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean lockScreenOn = false;
    private boolean firstSettings = false;
    /**
     * Marks a detection the user started with the location button. While set, the GPS dialog's
     * Cancel falls back to onLocationUnavailable instead of requestLocation, and the next list
     * reload moves the pager to item 1; the low-accuracy and network dialogs' Cancel, a denied
     * location permission and LocationIpTask clear it.
     */
    private boolean pendingGps = false;
    /**
     * True from onStop until the next onResume; public and volatile so it can be read outside this
     * class and off the main thread.
     */
    public volatile boolean stopped = false;
    /**
     * Set once maybeShowAd has shown the interstitial; after that showInterstitialOrExit opens the
     * exit dialog straight away instead of showing the ad again.
     */
    private volatile boolean adShown = false;
    /**
     * Static, so it outlives this activity instance: localeReceiver sets it, and
     * onRestoreInstanceState of a recreated activity reads and clears it to restart the home
     * screen in a fresh task.
     */
    private static volatile boolean localeChanged = false;
    /**
     * Cleared in onDestroy; onError and onSuccess drop CURRENT_LOCATION_IP responses that arrive
     * after that, since they would touch the views of a destroyed screen.
     */
    private volatile boolean active = true;

    /**
     * Each running task is cancelled before a replacement starts. AsyncTask.cancel keeps
     * onPostExecute from running on a cancelled task, so a slower earlier load cannot overwrite
     * the list applied by a newer one.
     */
    private LocationIpTask locationIpTask;
    private LoadAddressListTask addressListTask;
    private LoadCurrentAddressTask currentAddressTask;

    public void setStateListener(OnResultListener listener) {
        this.lockStateListener = listener;
    }

    public static MainActivity getInstance2() {
        if (instance == null)
            instance = new MainActivity();
        return instance;
    }

    public static NavigationDrawerFragment drawerFragment;

    /**
     * Minimum splash length in milliseconds. startSplashTimer adds 5000 ms for builds that are not
     * the pro version, giving up to 7000 ms for the interstitial to load.
     */
    private static int splashDelay = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the support fragment manager restores
        // no saved fragments, so after a recreation the fragment stack and pager are built fresh.
        super.onCreate(null);

        setContentView(R.layout.activity_home);

        ButterKnife.bind(this);
        UtilsLib.preventCrashError(this);
        locationRequester = new LocationRequester(this);

        // A widget launch carries KEY_HAS_WIDGET and KEY_LOCATION_WIDGET; the second is read
        // later, in the pager setup posted by initViews.
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        // True until the one-time GPS settings prompt has been offered; initAfterLoad and the 1004
        // permission result write false back under the same key.
        firstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Registered here and unregistered in onDestroy, so all five stay active while the
        // activity is stopped too. The connectivity action is a sticky broadcast, so its receiver
        // also runs soon after registration with the current network state.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.forecast.dailyforecast.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // initViews must come before startSplashTimer, which shows splashView, a view found only
        // in initViews; mProgressLoading is already bound by ButterKnife above.
        initViews();
        // Thread.run executes the lambda on the calling thread, so exitInterstitialAd is assigned,
        // or left null when ads are off or no network is connected, before the splash timer starts
        // checking it.
        new Thread(() -> loadInterstitialAd()).run();

        startSplashTimer();
        loadFamousCities();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A zero delay still defers library setup and banner loading until onCreate has returned,
        // and they then run on the main looper.
        new Handler().postDelayed(() -> {
            initLibrary();
            loadAds();
        }, 0);

        // Records bg1 as defaultBackground as well as showing it, so later calls to
        // setHomeBackground(false) restore it.
        setHomeImage(R.drawable.bg1, false);
        clearOldHourlyData();
        fetchMoreApps();
    }

    /**
     * Startup work that runs once the splash phase ends, either directly from onSplashFinished or
     * from the interstitial's onAdClosed. Location steps run only when a network is available; the
     * lock service, settings extra, pro prompt and overlay prompt steps follow in either case.
     * handleSettingsIntent must run before checkProVersionPrompt, which reads the openSettings
     * flag it sets.
     */
    private void initAfterLoad() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                // With permission but GPS off, the settings dialog is offered only on the first
                // such launch; firstSettings is cleared in memory and in preferences, so later
                // launches go straight to requestLocation even with GPS still off.
                if (isGpsEnabled() == false && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(asContext());
            }
        }
        updateLockScreenService();
        handleSettingsIntent();
        checkProVersionPrompt();
        if (WeatherNewsHelper.isWeatherNewsEnabled(asContext())) {
            // Counts opens while weather news is enabled; once the stored count is at least 1, the
            // overlay prompt is tried with the cancel limit applied.
            int openCount = PreferenceHelper.getIntSPR("KEY_OPEN_COUNT", asContext());
            if (openCount >= 1) {
                showOverlayPermissionDialog(true);
            }
            openCount++;
            // Wraps the counter before it grows without bound, landing on 100 so it stays at least
            // 1 and the prompt keeps being tried: a stored 9999 is read, incremented to 10000 and
            // saved as 100.
            if (openCount == 10000)
                openCount = 100;
            PreferenceHelper.saveIntSPR("KEY_OPEN_COUNT", openCount, asContext());
        }
    }

    public boolean openSettings = false;

    /**
     * Sets openSettings when the launch carries OPEN_APP_SETTINGS, then 200 ms later calls goBack
     * if the flag is set; with no fragments stacked and the drawer closed, goBack opens the
     * drawer. The flag also keeps checkProVersionPrompt from showing its dialog on this launch.
     */
    public void handleSettingsIntent() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettings = true;
        }

        new Handler().postDelayed(() -> {

            if (openSettings) {
                goBack();
            }

        }, 200);
    }

    /**
     * Exit path used by handleBack. The interstitial is shown only if it is loaded and maybeShowAd
     * has not already shown it; otherwise the exit dialog opens directly.
     */
    public void showInterstitialOrExit() {
        if (exitInterstitialAd != null && exitInterstitialAd.isLoaded() && adShown == false) {
            showExitAfterAd = true;
            exitInterstitialAd.show();
        } else
            showExitDialog();
    }

    /**
     * Adds one to the stored count of cancelled overlay prompts, which isOverlayCancelLimitReached
     * reads back.
     */
    private void incrementCancelCount() {
        SharedPreference.setInt(this, "com.mibetec.live.weather.forecast.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION", SharedPreference.getInt(this, "com.mibetec.live.weather.forecast.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    /**
     * The limit is two cancels: after Cancel was pressed on two prompts the count is 2, so the
     * next limit-checked call turns weather news off instead of asking again.
     */
    private boolean isOverlayCancelLimitReached() {
        return SharedPreference.getInt(this, "com.mibetec.live.weather.forecast.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    /**
     * Asks for the overlay permission while weather news is enabled. It does nothing when news is
     * off, the permission is already held or a previous prompt is still on screen. With limitCheck
     * true and the cancel limit reached, it switches news off instead of prompting; with
     * limitCheck false the count is ignored and the prompt appears.
     */
    public void showOverlayPermissionDialog(boolean limitCheck) {
        if (!WeatherNewsHelper.isWeatherNewsEnabled(asContext())) {
            return;
        }
        if (!WeatherUtils.hasOverlayPermission(this)) {
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            if (isOverlayCancelLimitReached() && limitCheck) {
                WeatherNewsHelper.setWeatherNewsEnabled(asContext(), false);
            } else {
                dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(asContext()).title(R.string.lbl_today_weather_news)

                        .content(R.string.lbl_description_today_weather_news_permission)
                        .negativeText(R.string.button_cancel).onNegative(((dialog1, which) -> {
                            incrementCancelCount();

                        })).positiveText(R.string.lbl_grant).onPositive((dialog1, which) -> {
                            RuntimePermissions.requestOverlayPermission(this);
                        }).build();
                dialog.show();
            }
        }
    }

    private void fetchMoreApps() {
        new MoreAppsRequester(getApplicationContext()).fetchMoreApps();
    }

    /**
     * Posted so the hourly-data cleanup runs after onCreate returns rather than inside it; it
     * still runs on the main thread.
     */
    private void clearOldHourlyData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(asContext());
        }, 0);
    }

    /**
     * Always returns true and always enqueues LocationService. When GPS is on but the location
     * mode is not high accuracy, it also shows the low-accuracy dialog; the service is started
     * without waiting for that dialog.
     */
    public boolean requestLocation() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }
        LocationService.enqueueWork(this, new Intent(this, LocationService.class));

        return true;
    }

    /**
     * From KitKat on, true only in high-accuracy mode: battery-saving and device-only modes count
     * as not enabled, and a missing setting is read as off. Older versions return true when any
     * provider is listed as allowed.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(asContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                mode = 0;
            }
            return mode != Settings.Secure.LOCATION_MODE_OFF && mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(asContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }

    }

    /**
     * Non-cancellable, so the user must pick a button. Settings returns through request code 116,
     * where a still-disabled GPS leads to onLocationUnavailable; Cancel drops the pending
     * button-driven detection and its progress dialog.
     */
    private void showGpsLowAccuracyDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(asContext()).content(R.string.lbl_alert_gps_low_accuracy_mode)

                .cancelable(false).negativeText(R.string.button_cancel).onNegative((dialog, which) -> {
                    pendingGps = false;
                    dismissProgressDialog();
                }).positiveText(R.string.settings).onPositive((dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
                }).build().show();
    }

    /**
     * Each return to the foreground rereads the lock state and rebinds the current page, so
     * changes made on other screens show up. BaseApplication is marked initialized here and
     * cleared in onPause, and the splash timer waits for that mark before it can end early.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        WeatherNewsHelper.recordCheckTime(this);
        BaseApplication.setInitialized();
        updateLockIcon();
        refreshViews();
        if (pagerAdapter != null) {
            pagerAdapter.refreshPage(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.clearInitialized();
    }

    @Override
    protected void onStop() {
        stopped = true;
        WeatherUtils.hideLoading();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before unregistering so late network callbacks are ignored. The unregister calls
        // must stay in step with the registrations in onCreate, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        active = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    /**
     * Counts launches in preferences until the user opts out, skipping launches that came with the
     * settings extra. A stored 2 becomes 3 and shows the dialog, then is rewritten as 5; the next
     * launches store 6 to 9 silently and 10 shows again, then every fifth, so the dialog appears
     * on the 3rd, 8th, 13th launch and so on.
     */
    private void checkProVersionPrompt() {
        if (!FeatureFlags.proVersion && !openSettings) {
            new Handler().postDelayed(() -> {
                if (!SharedPreference.getBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int appVersion = SharedPreference.getInt(asContext(), "GET_PRO_APP_VERSION", 0) + 1;
                    SharedPreference.setInt(asContext(), "GET_PRO_APP_VERSION", appVersion);
                    if (appVersion > 0 && (appVersion == 3 || appVersion % 5 == 0)) {
                        // Rewriting 3 as 5 pushes the next showing to a count of 10, five launches
                        // later, instead of 5, two launches later.
                        if (appVersion == 3)
                            SharedPreference.setInt(asContext(), "GET_PRO_APP_VERSION", 5);
                        showProVersionDialog();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        scheduleNotification();
    }

    /**
     * Acts only when the ongoing-notification preference is on: schedules NotificationService
     * every half hour with the first firing now, and also starts it at once. FLAG_CANCEL_CURRENT
     * cancels the pending intent from any earlier call before a new one is created, since this
     * runs on every onStart.
     */
    public void scheduleNotification() {
        boolean isNotificationEnabled = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isNotificationEnabled) {
            Intent notificationIntent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    /**
     * Only runs when the system recreates the activity with saved state. After a locale change it
     * restarts the home screen in a new task, clearing the old one, so every screen is rebuilt
     * with the new locale.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (localeChanged) {
            localeChanged = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Creates the three shared banners when ads are enabled and a network is connected. Each is
     * kept in a static field of WeatherConstants; a failed load hides its banner, and a successful
     * load of either of the first two calls refreshViews so open fragments reload their banners.
     */
    private void loadAds() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext()))
            new Thread(() -> {
                loadTopBannerAd();
                loadBottomBannerAd();
                loadNativeAd();
            }).run();
    }

    private void loadTopBannerAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext()))

            WeatherConstants.adBanner = AdHelper.createDefaultBanner(asContext(), new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherConstants.adBanner != null)
                        WeatherConstants.adBanner.setVisibility(View.GONE);

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherConstants.adBanner != null) {
                        WeatherConstants.adBanner.setVisibility(View.VISIBLE);
                        refreshViews();
                    }
                }
            });
    }

    private void loadBottomBannerAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext()))
            WeatherConstants.adBannerTop = AdHelper.createPageBanner(asContext(), new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherConstants.adBannerTop != null)
                        WeatherConstants.adBannerTop.setVisibility(View.GONE);

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherConstants.adBannerTop != null) {
                        WeatherConstants.adBannerTop.setVisibility(View.VISIBLE);
                        refreshViews();
                    }

                }
            });
    }

    /**
     * Unlike the two banners above, a successful load here does not call refreshViews; this banner
     * is the one showExitDialog places in the exit dialog.
     */
    private void loadNativeAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext()))

            WeatherConstants.adBannerBottom = AdHelper.createMediumBanner(asContext(), new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherConstants.adBannerBottom != null)
                        WeatherConstants.adBannerBottom.setVisibility(View.GONE);

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherConstants.adBannerBottom != null)
                        WeatherConstants.adBannerBottom.setVisibility(View.VISIBLE);

                }
            });
    }


    /**
     * Loads the one interstitial reused by the splash, the exit flow and back navigation; it stays
     * null when ads are off or no network is connected.
     */
    private void loadInterstitialAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext()))
            exitInterstitialAd = AdHelper.createOpenAppInterstitial(asContext(), new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Dropping the reference on failure ends the splash wait early: onTick only
                    // keeps waiting while exitInterstitialAd is non-null, so the next tick cancels
                    // the timer and runs setup.
                    exitInterstitialAd = null;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (showExitAfterAd) {
                        showExitAfterAd = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Only the splash-triggered showing continues startup here; closing the ad
                    // shown on exit or after back navigation changes nothing.
                    if (pendingSplashAd) {
                        pendingSplashAd = false;
                        mProgressLoading.setVisibility(View.GONE);
                        initAfterLoad();
                    }
                }
            });
    }

    /**
     * Rebinds the current pager page and lets any open detail fragments reload their banners;
     * called on resume, after banner loads and after each back action.
     */
    private void refreshViews() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.updatePage(viewPager.getCurrentItem());
        }

        if (searchFragment != null)
            searchFragment.loadBanners();
        if (weatherFragment != null)
            weatherFragment.loadBanners();
        if (detailFragment != null)
            detailFragment.loadBanners();
    }

    final void onSplashFinished() {
        // When the stopped flag is set, or exitInterstitialAd.isLoaded() is false, setup runs at once.
        // Otherwise initAfterLoad is left to the onAdClosed() callback in loadInterstitialAd, which
        // pendingSplashAd arms.
        if (!stopped && exitInterstitialAd != null && exitInterstitialAd.isLoaded()) {
            pendingSplashAd = true;
            exitInterstitialAd.show();
        } else {
            initAfterLoad();
            mProgressLoading.setVisibility(View.GONE);
        }
        // Hidden in both branches; while the interstitial shows, mProgressLoading stays visible,
        // and handleBack ignores back presses until onAdClosed hides it.
        splashView.setVisibility(View.GONE);
    }

    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        // Example: a non-pro build runs 2000 + 5000 = 7000 ms with a tick every 100 ms; a pro
        // build runs only the 2000 ms minimum.
        final long duration = splashDelay + (FeatureFlags.proVersion ? 0 : 5000);
        splashTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long ms) {
                // Waits while the interstitial is still loading or the app is not initialized yet
                if (exitInterstitialAd != null
                        && (!exitInterstitialAd.isLoaded() || !BaseApplication.getInitialized())) {
                    // elapsed counts up from the start because ms is the time left. Past 2000 ms
                    // the splash image is hidden while the loading overlay stays, so progress is
                    // visible during the rest of the wait. Example: with 4300 ms left of 7000,
                    // elapsed is 2700 and the splash is hidden.
                    long elapsed = duration - ms;
                    if (elapsed >= splashDelay) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    // An early end happens once the ad has loaded and the app is initialized, or
                    // at once when there is no interstitial; cancelling first keeps onFinish from
                    // calling onSplashFinished a second time.
                    splashTimer.cancel();
                    onSplashFinished();
                }
            }

            @Override
            public void onFinish() {
                // Reached when the wait above lasted the full duration, for example when the ad
                // never finished loading.
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    /**
     * Reports only the GPS provider; a device locating through the network provider alone counts
     * as disabled here.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled)
            return true;
        return isGPSEnabled;
    }

    /**
     * Non-cancellable. Settings returns through request code 116. Cancel either falls back to
     * onLocationUnavailable, when the user started detection with the location button, or requests
     * location anyway with GPS off.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_gps_settings);
        adb.setMessage(R.string.msg_gps_settings);
        adb.setPositiveButton(R.string.button_settings,
                (dialog, which) -> {
                    dialog.dismiss();
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
                });

        adb.setNegativeButton(R.string.button_cancel,
                (dialog, which) -> {
                    if (pendingGps) {
                        onLocationUnavailable(true);
                    } else {
                        requestLocation();
                    }
                    dialog.dismiss();
                });

        adb.setCancelable(false);
        adb.show();
    }

    /**
     * Request code 1004 is handled as the location permission result: a grant leads to the GPS
     * check, and a denial, including an empty result from an interrupted request, clears
     * pendingGps and falls back to onLocationUnavailable. Granted with GPS off, the settings
     * dialog is shown and the first-settings flag is written false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                boolean status = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (status) {
                    if (isGpsEnabled() == false) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    pendingGps = false;
                    onLocationUnavailable(true);
                }
                break;
            // A phone-state denial only shows a toast, and only when the system would still show a
            // rationale, which is false once the user has chosen not to be asked again.
            case 1010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE))
                        UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Returns true only when there is no connected network and the Wi-Fi settings screen was
     * opened; that screen's result comes back as request code 115.
     */
    public boolean openWifiSettingsIfOffline() {
        boolean settingsOpened = false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            settingsOpened = true;
        }
        return settingsOpened;
    }

    private void updateLockScreenService() {
        boolean lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockScreenEnabled) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * Starts the lock-screen service, then on a later main-loop turn asks for the phone-state
     * permission if it is missing.
     */
    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
        new Handler().postDelayed(() -> {
            if (!PermissionHelper.getInstance().hasPhoneStatePermission(asContext())) {
                PermissionHelper.getInstance().requestPhoneStatePermission(asContext());
            }
        }, 0);
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Exceptions from library setup are logged and swallowed, so a failure there does not stop the
     * home screen.
     */
    private void initLibrary() {
        try {
            LibraryInitializer.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any dialog already showing, so at most one progress dialog exists; the user can
     * dismiss it with back or by touching outside.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A broadcast carrying DETECT_LOCATION falls back to onLocationUnavailable; any other
     * broadcast on this action reloads the address list in the background, replacing a load still
     * running.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                onLocationUnavailable(true);
            } else {
                if (addressListTask != null) {
                    addressListTask.cancel(true);
                    addressListTask = null;
                }
                addressListTask = new LoadAddressListTask();
                addressListTask.execute("");
            }
        }
    };

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * On every connectivity change: when online, closes the network dialog and restarts
     * LoadCurrentAddressTask; when offline, drops the progress dialog and shows a toast.
     * Exceptions are swallowed, and a failed availability check counts as offline.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean networkAvailable = false;
            try {

                networkAvailable = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (networkAvailable) {
                    if (gpsDialog != null && gpsDialog.isShowing()) {
                        gpsDialog.dismiss();
                    }
                    if (currentAddressTask != null) {
                        currentAddressTask.cancel(true);
                        currentAddressTask = null;
                    }
                    currentAddressTask = new LoadCurrentAddressTask();
                    currentAddressTask.execute("");
                } else {
                    dismissProgressDialog();
                    Toast.makeText(asContext(), asContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }

    };
    /**
     * On the unlock action, sets the lock icon from the stored preference and calls the drawer
     * fragment's onResume so it can refresh as well.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }

            if (drawerFragment != null)
                drawerFragment.onResume();

        }
    };
    /**
     * ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, as this one
     * is; each tick is passed to the shared clock notifier.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            WeatherConstants.clockNotifier.onTimeTick();
        }
    };

    /**
     * Fills the pager list synchronously from ApplicationModules during initViews. Offline, it
     * shows the network dialog; online with current location on but no stored current address or
     * no geometry, it starts onLocationUnavailable. It sets the field currentLocationEnabled,
     * while initViews reads the same preference into a local of that name.
     */
    private void loadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(asContext()));
        ensureAdItem(addresses);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        if (WeatherUtils.isNetworkAvailable(this) && currentLocationEnabled) {
            Address address = ApplicationModules.getCurrentAddress(asContext());
            if (address == null || address.getGeometry() == null) {
                onLocationUnavailable(true);
            }
        } else if (!WeatherUtils.isNetworkAvailable(this)) {
            showNetworkDialog();
        }

    }

    /**
     * The showError argument is not read; every call asks LocationRequester to detect the location
     * with this activity passed as its listener.
     */
    private void onLocationUnavailable(boolean showError) {
        locationRequester.detectLocation(this);
    }

    /**
     * Kept in gpsDialog so the connectivity receiver, onActivityResult and LoadCurrentAddressTask
     * can dismiss it once a network appears. Settings opens Wi-Fi settings only if still offline;
     * Cancel clears pendingGps.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.network_not_found);
        adb.setMessage(R.string.msg_network_setttings);
        adb.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.openWifiSettingsIfOffline();
                        dialog.dismiss();
                    }
                });

        adb.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.pendingGps = false;
                        dialog.dismiss();
                    }
                });
        adb.setCancelable(false);
        gpsDialog = adb.create();
        gpsDialog.show();
    }

    /**
     * Builds a new adapter over the current list each time, rewires the indicator and page
     * listener, and picks the starting page. Every caller runs ensureAdItem first, so the list
     * holds at least the advertisement entry when get(0) reads it; any exception is swallowed.
     */
    private void setupViewPager() {

        try {
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);

            viewPager.setAdapter(pagerAdapter);

            indicator.setViewPager(viewPager);

            // Indicator dot radius of 5 dp converted to pixels: at a density of 3.0 it is 15 px.
            indicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageListener = new PageChangeListener(viewPager, pagerAdapter, addresses);
            indicator.setOnPageChangeListener(pageListener);

            // With two or more entries, item 1 is shown, matching selectAddress, which places list
            // index i at pager item i + 1; with only the advertisement entry, that single page is
            // bound directly.
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            // The title is always taken from list entry 0, whatever page ends up current.
            setToolbarTitle(addresses.get(0).getFormatted_address());
            if (addresses.size() == 1) {
                pagerAdapter.setPageAddress(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the pager to the first entry whose name matches case-insensitively, at pager item i +
     * 1 for list index i. A null or unmatched name leaves the page unchanged. Example: a match at
     * list index 2 shows pager item 3.
     */
    private void selectAddress(String name) {
        try {
            if (viewPager != null) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                        viewPager.setCurrentItem(i + 1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with the given addresses, rebuilds the pager and, for a widget launch,
     * reselects the widget's place. A null argument changes nothing, since ensureAdItem then works
     * on a local list and the null check skips the rest.
     */
    public void onAddressesUpdated(ArrayList<Address> addressList) {
        ensureAdItem(addressList);
        if (addressList != null) {
            addresses.clear();
            addresses.addAll(addressList);
            setupViewPager();
            if (hasWidget) {
                selectAddress(widgetLocation);
            }
        }
    }

    /**
     * Finds the views, wires the drawer, toolbar and buttons, and defers pager setup.
     * loadAddresses runs first so the list is filled before the posted setupViewPager reads it.
     */
    private void initViews() {
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadAddresses();
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);

        giftImage.setVisibility(View.GONE);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setLockStateListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        assert navigationView != null;
        // Drawer width is 80 percent of the screen width in pixels, in integer math: 1080 px gives
        // 864 px.
        navigationView.getLayoutParams().width = width * 8 / 10;


        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        drawerFragment.setUp(R.id.navigation_drawer, drawer, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // While the drawer is open the pager is made unclickable; closing the drawer makes it
        // clickable again.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The navigation icon runs goBack: pop a fragment, or close or open the drawer.
        toolbar.setNavigationOnClickListener(v -> goBack());
        // Ignored while the drawer is open. The drawer stays locked closed while
        // MyLocationActivity is open, and its result (request code 110) unlocks it.
        titleLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    startActivityForResult(new Intent(MainActivity.this, MyLocationActivity.class), 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    showNetworkDialog();
            }
        });
        assert locationLayout != null;

        // The location button marks a user-started detection by setting pendingGps and dropping
        // the widget selection. Each missing condition leads to its own prompt, checked in order:
        // network, then location permission, then GPS; only with all three does it show progress
        // and request location.
        locationImage.setOnClickListener(view -> {
            hasWidget = false;
            pendingGps = true;
            if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                    if (isGpsEnabled()) {
                        showProgressDialog(getString(R.string.alert_detecting_data));
                        requestLocation();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(asContext());
                }
            } else {
                showNetworkDialog();
            }

        });



        giftImage.setOnClickListener(view -> {
            if (WeatherUtils.isNetworkAvailable(asContext())) {
                showPromoInterstitial();
            } else {
                openWifiSettingsIfOffline();
            }
        });

        // Toggles the lock screen. Turning it on needs the overlay permission; without it the
        // permission is requested and nothing is stored here, and the 1102 branch of
        // onActivityResult turns it on once the permission is held. Turning it off goes through a
        // confirmation dialog.
        lockLayout.setOnClickListener(v -> {
            lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", asContext());
            WeatherConstants.debugEnabled = false;
            if (!lockScreenOn) {

                if (WeatherUtils.hasOverlayPermission(this)) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                    lockImage.setImageResource(R.drawable.ic_lock_home);
                    lockStateListener.onResult(true, "LOCK_HOME");
                    Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockScreenService();
                } else {
                    RuntimePermissions.requestOverlayPermission(this);
                }

            } else {
                showTurnOffLockDialog();
            }


        });

        updateLockIcon();


        // Posted so the pager is set up after onCreate returns; widgetLocation is read here from
        // the launch intent and selected once the adapter exists.
        new Handler().postDelayed(() -> {
            setupViewPager();
            if (hasWidget) {
                widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
                selectAddress(widgetLocation);
            }
        }, 0);

    }

    public TextView getLockText() {
        return lockText;
    }

    /**
     * Runs the same back handling as finishSafely before the default up behaviour.
     */
    @Override
    public boolean onSupportNavigateUp() {

        finishSafely();

        return super.onSupportNavigateUp();
    }

    /**
     * Turn off clears the preference, updates the icon and listener and stops the service; Keep
     * leaves everything unchanged. The dialog cannot be dismissed without choosing.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(R.string.txt_off_lock_screen);
        dialog.setPositiveButton(getString(R.string.txt_turn_off), (dialog1, which) -> {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, asContext());
            lockImage.setImageResource(R.drawable.ic_unlock_home);
            lockStateListener.onResult(false, "LOCK_HOME");
            stopLockScreenService();
        });

        dialog.setNegativeButton(getString(R.string.txt_keep), (dialog1, which) -> {

        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void updateLockIcon() {
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", asContext());
        if (lockScreenOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Sets both the location and title areas clickable or not, with the same sense as the
     * argument.
     */
    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleLayout.setClickable(clickable);
    }

    public View getAddLocationButton() {
        return locationLayout;
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);

    }

    /**
     * Saves the title as currentTitle so back navigation can restore it after a fragment changed
     * the toolbar.
     */
    public void setToolbarTitle(String title) {
        titleText.setText(title);
        startMarquee();
        currentTitle = title;
    }

    Handler marqueeHandler;

    /**
     * Shows the title with an end ellipsis at once and posts the switch to a scrolling marquee
     * three seconds later. Removing the pending runnable first makes repeated title changes
     * restart the delay instead of stacking runnables.
     */
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (marqueeHandler == null) {
            marqueeHandler = new Handler();
        }
        marqueeHandler.removeCallbacks(marqueeRunnable);
        marqueeHandler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Shows only the given background, hiding the pager, options bar and location button; goBack
     * and handleBack make the pager and options bar visible again.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void showBackgroundOnly(int imageResourceId) {
        homeImage.setBackgroundResource(imageResourceId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    /**
     * search true shows the search background; otherwise the recorded default, or bg1 when none
     * has been recorded yet.
     */
    public void setHomeBackground(boolean search) {
        if (!search) {
            if (defaultBackground != 0) {
                homeImage.setBackgroundResource(defaultBackground);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * noImage true shows nobg and records it as the default background; otherwise the given
     * resource is shown and recorded.
     */
    public void setHomeImage(int id, boolean noImage) {
        if (noImage) {
            defaultBackground = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            defaultBackground = id;
            homeImage.setImageResource(id);
        }
    }

    /**
     * Dispatches on request code: 115 Wi-Fi settings, 110 MyLocationActivity, 116 location source
     * settings, 1102 overlay permission, 888 radar. The branches are independent ifs, and only the
     * 110 list step and the 888 branch look at resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings: if online, close the network dialog, offer GPS settings on the
        // first-settings pass, then either rebind the current page when no detection is needed or
        // start one. Still offline, the network dialog reappears.
        if (requestCode == 115) {
            Address address = ApplicationModules.getCurrentAddress(this);

            if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    gpsDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(asContext()) && currentLocationEnabled && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // && binds tighter than ||: the page is only rebound when the current address has
                // geometry, or when current location is turned off whatever the address.
                if (address != null && address.getGeometry() != null || !currentLocationEnabled) {
                    if (pagerAdapter != null)
                        pagerAdapter.setPageAddress(viewPager.getCurrentItem());
                } else if (WeatherUtils.isLocationProviderAvailable(asContext()) && RuntimePermissions.checkAccessLocationPermission(asContext())) {

                    requestLocation();
                } else {
                    onLocationUnavailable(true);
                }
            } else {
                showNetworkDialog();
            }
        }

        // The drawer was locked closed when MyLocationActivity opened; it is unlocked whatever the
        // result, including a cancel.
        if (requestCode == 110) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // On OK, a changed address list is reloaded and the pager rebuilt before a named address
        // is selected, so the selection searches the new list.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            updateLocationButton();
            if (intent.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
            }
            if (intent.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddress(intent.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }

        }

        // Back from location source settings: with GPS now on, show progress and request location;
        // otherwise fall back to onLocationUnavailable.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {

                onLocationUnavailable(true);
            }
        }
        // When the overlay permission is now held, turns the lock screen on the same way the lock
        // button does; otherwise reports off to the listener. Either way the icon is then reread
        // from preferences.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasOverlayPermission(this)) {
                lockStateListener.onResult(false, "LOCK_HOME");
            } else {

                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockStateListener.onResult(true, "LOCK_HOME");
                Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }
        // The radar screen can return a place to show, with KEY_ADDRESS_LIST_BE_CHANGED when the
        // saved list changed; the list is then rebuilt before the place is selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {

            if (intent.getExtras() != null && intent.getExtras().containsKey("ADDRESS_NAME")) {
                if (intent.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupViewPager();
                }
                selectAddress(intent.getExtras().getString("ADDRESS_NAME"));
            }
        }
    }

    /**
     * Reloads the list without touching the pager, so callers follow it with setupViewPager. A
     * first entry flagged as the current address but without geometry starts detection.
     */
    private void reloadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(asContext()));
        ensureAdItem(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            onLocationUnavailable(true);
        }
    }

    /**
     * Does nothing when no dialog exists; otherwise dismisses it if showing and drops the
     * reference so the next showProgressDialog creates a new one.
     */
    private void dismissProgressDialog() {

        try {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fallback when a CURRENT_LOCATION_IP request fails: closes progress and rebuilds the pager
     * from the list kept by Preference, a different store from ApplicationModules. A null saved
     * list keeps the current entries.
     */
    private void loadSavedAddresses() {
        try {

            dismissProgressDialog();

            ArrayList<Address> savedAddresses = Preference.getAddressList(this);
            if (savedAddresses != null) {
                addresses.clear();
                addresses.addAll(savedAddresses);
            }
            ensureAdItem(addresses);
            setupViewPager();


        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * Handles only CURRENT_LOCATION_IP failures while the activity is alive. When an address with
     * geometry is stored under KEY_OBJECT_ADDRESS, as LocationIpTask does, the current pager is
     * kept; otherwise the saved list is shown and the error text is toasted.
     */
    @Override
    public void onError(RequestTag tag, int responseCode, String errorResponse) {
        super.onError(tag, responseCode, errorResponse);
        if (tag.equals(RequestTag.CURRENT_LOCATION_IP) && active) {
            dismissProgressDialog();
            Type type = new com.google.gson.reflect.TypeToken<Address>() {
            }.getType();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, asContext());
            if (address == null || address.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, errorResponse);
            }

        }
    }

    /**
     * A CURRENT_LOCATION_IP response is accepted only when its text contains country_code; parsing
     * and storing happen in a new LocationIpTask, which replaces one still running. Any exception
     * here is swallowed.
     */
    @Override
    public void onSuccess(RequestTag tag, String response, String extra) {
        super.onSuccess(tag, response, extra);
        try {
            if (tag.equals(RequestTag.CURRENT_LOCATION_IP) && active) {

                if (response.contains("country_code")) {
                    locationImage.setVisibility(View.VISIBLE);
                    if (locationIpTask != null) {
                        locationIpTask.cancel(true);
                        locationIpTask = null;
                    }
                    locationIpTask = new LocationIpTask(response);
                    locationIpTask.execute("");
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork. Malformed input returns
     * null, which LocationIpTask meets when it reads the city and handles in its catch.
     */
    private LocationNetwork parseLocationJson(String json) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject jsonElement = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonElement, new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            }.getType());

        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Replaces the content of fragment_container. With isBackRequired the transaction joins the
     * back stack, whose count is how goBack and handleBack tell that a fragment is up. commit
     * throws once the state has been saved; that exception is swallowed and the fragment is then
     * not shown.
     */
    public void showFragment(android.support.v4.app.Fragment fragment, boolean isBackRequired) {
        try {

            android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.fragment_container, fragment);
            if (isBackRequired) {
                trans.addToBackStack(null);
            }
            trans.commit();
        } catch (Exception e) {

        }
    }

    private int adCounter = 0;

    /**
     * Counts back-navigation pops while ads are enabled. The interstitial shows when the count
     * before the increment is 0 or a multiple of 3 and the ad is loaded: pops 1, 4, 7 and so on.
     * The counter advances even when no ad was ready, so a missed slot is not retried on the next
     * pop.
     */
    private void maybeShowAd() {
        if (FeatureFlags.adsEnabled) {
            if ((adCounter == 0 || adCounter % 3 == 0) && exitInterstitialAd != null && exitInterstitialAd.isLoaded()) {
                exitInterstitialAd.show();
                adShown = true;
            }
            adCounter++;
        }
    }

    /**
     * Synchronized on the activity, so two callers cannot run the back handling at the same
     * moment.
     */
    @Override
    public synchronized void finishSafely() {
        handleBack();
    }

    /**
     * Back handling in priority order: nothing while the loading overlay is visible; pop a
     * fragment and restore the home view; close an open drawer; otherwise the exit path. The exit
     * path finishes at once when never-show-again was ticked in the exit dialog, shows the
     * interstitial or exit dialog when showRatePrompt returns false, and polls through postExit
     * when it returns true.
     */
    public void handleBack() {
        try {


            if (mProgressLoading == null || mProgressLoading.getVisibility() != View.VISIBLE) {

                // A single pop restores the full home state even when more entries remain on the
                // stack; goBack checks the remaining count instead.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    try {
                        // Clearing these stops refreshViews from reloading banners on fragments
                        // that are leaving.
                        searchFragment = null;
                        weatherFragment = null;
                        detailFragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewPager.setVisibility(View.VISIBLE);
                    optionLayout.setVisibility(View.VISIBLE);
                    maybeShowAd();
                    WeatherUtils.hideLoading();
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setToolbarTitle(currentTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    optionLayout.setVisibility(View.VISIBLE);
                    setNavigationEnabled(false);
                } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else if (!EmailSender.showRatePrompt(MainActivity.this, 1, WeatherConstants.supportEmail,
                        getString(R.string.app_name))) {
                    // EXIT_APP_SEL is written by the checkbox in showExitDialog; once set, back
                    // exits with no dialog or ad, and the return skips refreshViews.
                    if (getSharedPreferences("com.forecast.dailyforecast.EXIT_APP_PREF", Context.MODE_PRIVATE).getBoolean("EXIT_APP_SEL",
                            false)) {
                        finish();
                        return;
                    } else
                        showInterstitialOrExit();
                } else {
                    postExit();
                }
                refreshViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the 100 ms polling of exitRunnable.
     */
    private void postExit() {
        handler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title area and shows the location button only when current location is on;
     * runs after MyLocationActivity returns OK and after back navigation.
     */
    private void updateLocationButton() {
        titleLayout.setEnabled(true);
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocationEnabled) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

    }

    /**
     * OK and No thanks both stop future prompts, OK also opening the pro app; Later leaves the
     * launch counter running.
     */
    public void showProVersionDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok)).onPositive((dialog, which) -> {
                    SharedPreference.setBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    AppIntents.openProApp(asContext());
                })
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, which) -> {
                    SharedPreference.setBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                })
                .build().show();
    }

    /**
     * Builds the exit dialog with the shared bottom banner inside. The checkbox saves EXIT_APP_SEL
     * on every toggle, before any button is pressed, so ticking it and then choosing No still
     * makes the next exit skip the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.msg_exit_app);
        final View layout = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);

        RelativeLayout nativeAdContainer = (RelativeLayout) layout.findViewById(R.id.ll_ads_container_exit);
        AdHelper.attachBanner(nativeAdContainer, WeatherConstants.adBannerBottom);

        CheckBox cbDont = (CheckBox) layout.findViewById(R.id.cb_never_show_again);
        cbDont.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            SharedPreferences mSharedPref = getSharedPreferences("com.forecast.dailyforecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor mSharedPrefEdit = mSharedPref.edit();
            mSharedPrefEdit.putBoolean("EXIT_APP_SEL", isChecked);
            mSharedPrefEdit.apply();
        }));

        dialog.setView(layout);
        // Yes closes the dialog and finishes the activity 150 ms later.
        dialog.setPositiveButton(R.string.btn_yes, (dialog1, which) -> {
            exitDialog.dismiss();

            finishDelayed();
        });
        dialog.setNegativeButton(R.string.btn_no, (dialog1, which) -> {
            dialog1.cancel();
        });
        exitDialog = dialog.create();
        exitDialog.show();
    }

    public void showPromoInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {

            interstitialAd.loadAd(AdHelper.buildAdRequest(asContext()));
        }
    }

    private void finishDelayed() {
        new Handler().postDelayed(() -> finish(), 150);
    }

    /**
     * Toolbar navigation action: with fragments stacked it pops one and shows the pager again;
     * with none, it closes an open drawer or opens a closed one.
     */
    public void goBack() {

        try {

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();


                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(defaultBackground);
                WeatherUtils.hideLoading();

                // popBackStack is asynchronous, so this count still includes the entry being
                // popped: above 1 means at least one fragment stays and the back icon is kept;
                // otherwise the full home state returns. Example: two stacked fragments give a
                // count of 2 here, leaving one.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setToolbarTitle(currentTitle);
                    setNavigationEnabled(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Item 0 opens MyLocationActivity with the drawer locked closed, or the network dialog when
     * offline; item 1 moves to pager item 1, the first address. Other positions do nothing.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        switch (position) {
            case 0: {
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    startActivityForResult(new Intent(this, MyLocationActivity.class), 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    showNetworkDialog();
                break;
            }
            case 1: {
                viewPager.setCurrentItem(1);
                break;
            }
        }
    }

    /**
     * Same as drawer item 0 but with no network check; the 110 result unlocks the drawer again.
     */
    public void openMyLocation() {
        startActivityForResult(new Intent(this, MyLocationActivity.class), 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * true makes the location and title areas unclickable and false makes them clickable; back
     * navigation passes false to restore taps.
     */
    public void setNavigationEnabled(boolean enabled) {
        if (enabled) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }

    }

    // Moves the advertisement entry to the end of the list, adding one if there is none
    private void ensureAdItem(ArrayList<Address> addresses) {
        try {

            // A null argument is replaced by a local list, so the caller's reference stays null
            // and nothing it holds changes.
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            Address adAddress = null;
            // Only the first advertisement entry is moved; later ones stay where they are.
            // Example: [A, Ad, B] becomes [A, B, Ad], and [Ad, A, Ad] becomes [A, Ad, Ad]. A list
            // with none, such as [A], becomes [A, Ad] with a new entry named from
            // txt_advertisement.
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    adAddress = address;
                    addresses.remove(i);
                    break;
                }
            }
            if (adAddress != null) {
                addresses.add(adAddress);
            } else
                addresses.add(new Address(getString(R.string.txt_advertisement), true));

        } catch (Exception exp) {
            DebugLog.loge(exp);
        }
    }

    /**
     * Lock state callback from the drawer fragment, registered in initViews; the tag is ignored
     * and only the icon changes.
     */
    @Override
    public void onResult(boolean result, String tag) {
        if (result) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }

    }

    /**
     * Seeds the famous-city store from the Famous_Cities config value on an io thread when the
     * store is empty. The main-thread subscriber ignores results and only logs errors, so a
     * failure leaves the store unseeded until the next launch tries again.
     */
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
                if (famousCities == null || famousCities.isEmpty()) {
                    String config = WeatherUtils.getConfigValue(this, "Famous_Cities");
                    PlaceStore.saveFamousCities(this, config);
                }
                emitter.onNext(true);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((object) -> {
        }, (error) -> {
            DebugLog.loge(error.getMessage());
        });
    }

    /**
     * Opens the radar on the place of the current page, or on list entry 0 when the advertisement
     * page is current. Offline, only a toast appears. The result comes back as request code 888.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(asContext())) {
            UtilsLib.showToast(asContext(), asContext().getString(R.string.network_not_found));
        } else {
            // getWrappedIndex maps the pager position to the list index.
            Address shownAddress = addresses.get(pagerAdapter.getWrappedIndex(viewPager.getCurrentItem()));
            // The last page is the advertisement, so it falls back to the first address
            Address address = pagerAdapter.getWrappedIndex(viewPager.getCurrentItem()) == addresses.size() - 1
                    ? addresses.get(0) : shownAddress;
            Intent intent = new Intent(this, RadarActivity.class);
            intent.putExtra("ADDRESS_NAME", address.getFormatted_address());
            // the advertisement entry alone has no place: the radar then opens at 0,0
            if (address.getGeometry() != null) {
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
            }
            startActivityForResult(intent, 888);
        }
    }


    /**
     * Reloads the saved address list off the main thread for locationReceiver and applies it to
     * the pager in onPostExecute; it first closes any progress dialog.
     */
    private class LoadAddressListTask extends AsyncTask<String, Void, Boolean> {
        private List<Address> addressList;

        @Override
        protected void onPreExecute() {
            dismissProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadInBackground(params);
        }

        protected Boolean loadInBackground(String... args) {
            // The pager's list changes only in handleResult, on the main thread: a layout between
            // the two would find the pager's count changed unannounced.
            addressList = ApplicationModules.getAddressList(asContext());
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        protected void updateProgress(Void... progress) {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        /**
         * Swaps in the loaded list and keeps the advertisement last, then creates the pager on
         * first use or notifies the existing adapter, and finally binds whichever page is current.
         */
        protected void handleResult(Boolean success) {
            addresses.clear();
            addresses.addAll(addressList);
            ensureAdItem(addresses);
            synchronized (syncLock) {
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataChanged();
                }
                // pendingGps is set by the location button. It moves the pager to item 1 after the
                // list reloads, as does a rest on the end page 0 (the list had no address before).
                if (viewPager != null && addresses.size() >= 2 && (pendingGps || viewPager.getCurrentItem() == 0)) {
                    viewPager.setCurrentItem(1);
                }

                pagerAdapter.setPageAddress(viewPager.getCurrentItem());
            }
        }
    }

    /**
     * Turns an accepted CURRENT_LOCATION_IP response into the current address in the background,
     * stores it under KEY_OBJECT_ADDRESS, flags current weather for refresh, then reloads the list
     * and applies it as LoadAddressListTask does. It also closes the progress dialog, reselects a
     * widget place and saves the country code.
     */
    private class LocationIpTask extends AsyncTask<String, Void, Boolean> {

        LocationNetwork locationNetwork;
        String response;
        List<Address> addressList;

        LocationIpTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadInBackground(params);
        }

        protected Boolean loadInBackground(String... args) {
            locationNetwork = parseLocationJson(response);
            // Reuses the stored current address when there is one, so its fields other than name
            // and geometry are kept; otherwise it starts from an empty Address.
            Address address = ApplicationModules.getCurrentAddress(asContext());
            if (address == null) {
                address = new Address();
            }
            // The name is city and country joined by a comma with no space. If parsing failed, the
            // city read throws, nothing is stored and a blank name becomes the current-location
            // label; the refresh flag below is written either way.
            try {
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());
            } catch (Exception e) {
                if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                    address.setFormatted_address(getString(R.string.txt_current_location));
                }
            }
            PreferenceHelper.saveKeyWeatherDataCurAllChange(asContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);


            // As in LoadAddressListTask, the pager's list changes only in handleResult.
            addressList = ApplicationModules.getAddressList(asContext());
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        protected void updateProgress(Void... progress) {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        protected void handleResult(Boolean success) {
            dismissProgressDialog();
            addresses.clear();
            addresses.addAll(addressList);
            ensureAdItem(addresses);
            synchronized (syncLock) {
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataChanged();
                }
                // Unlike LoadAddressListTask, this clears pendingGps, so the jump to item 1
                // happens only once per button press (or from the end page 0).
                if (viewPager != null && addresses.size() >= 2 && (pendingGps || viewPager.getCurrentItem() == 0)) {
                    pendingGps = false;
                    viewPager.setCurrentItem(1);
                }

                pagerAdapter.setPageAddress(viewPager.getCurrentItem());
                if (hasWidget) {
                    selectAddress(widgetLocation);
                }
            }
            // The country code is saved only when parsing succeeded.
            if (locationNetwork != null) {
                PlaceStore.saveCountryCode(MainActivity.this, locationNetwork.getCountry());
            }

        }

    }

    /**
     * Runs on each network change that finds a network: reloads the address list in the background
     * and hands a copy to onAddressesUpdated. When current location is on but no current address
     * exists, it starts detection instead and leaves the pager as it is.
     */
    private class LoadCurrentAddressTask extends AsyncTask<String, Boolean, Boolean> {
        boolean currentLocationEnabled = false;
        Address currentAddress = null;
        /**
         * The task's own copy of the list, separate from the activity field of the same name that
         * it shadows; handleResult passes this copy on.
         */
        ArrayList<Address> addresses;

        @Override
        protected void onPreExecute() {
            if (gpsDialog != null && gpsDialog.isShowing()) {
                gpsDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadInBackground(params);
        }

        protected Boolean loadInBackground(String... args) {
            boolean updated = false;
            currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            currentAddress = ApplicationModules.getCurrentAddress(asContext());
            if (currentAddress == null && currentLocationEnabled) {
                onLocationUnavailable(true);
                // Returning false makes handleResult skip the pager update.
                updated = false;
            } else {
                List<Address> addressList = ApplicationModules.getAddressList(asContext());
                addresses = new ArrayList<>(addressList);
                updated = true;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        /**
         * Applies the copy only when loading succeeded; onAddressesUpdated then calls
         * setupViewPager, so unlike the other tasks this path always builds a new adapter.
         */
        protected void handleResult(Boolean success) {
            synchronized (syncLock) {
                if (success && addresses != null)
                    onAddressesUpdated(addresses);
            }
        }

    }
}
