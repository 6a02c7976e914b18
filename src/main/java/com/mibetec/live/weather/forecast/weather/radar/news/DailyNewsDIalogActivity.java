/*
 * Shows a weather card as a separate overlay window above a full-screen activity background,
 * filled for the first saved address. onCreate builds the background, then inflates and binds the
 * card and adds it through WindowManager when overlay drawing is allowed. It then fills the card
 * in refreshWeather, records the showing and starts an optional banner load. A touch on the
 * background, Got it, or any failure while filling closes the dialog. More details, a second tap
 * on the card image and the settings link open MainActivity, and finish removes the overlay before
 * the activity goes.
 */
package com.mibetec.live.weather.forecast.weather.radar.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jrummyapps.android.util.HtmlBuilder;
import com.mibetec.live.weather.forecast.weather.radar.BaseApplication;
import com.mibetec.live.weather.forecast.weather.radar.FeatureFlags;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.IconResolver;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.service.LockScreen;
import com.mibetec.live.weather.forecast.weather.radar.weather.customview.TextViewIos;
import com.google.android.gms.ads.AdView;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {
    private static ArrayList<Activity> activeActivities = new ArrayList<Activity>();


    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;

    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;

    @BindView(R.id.tvHour)
    TextView tvHour;

    @BindView(R.id.tvHourType)
    TextView tvHourType;

    @BindView(R.id.tvDate)
    TextView tvDate;

    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;

    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;

    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;

    @BindView(R.id.tvSummary)
    TextView tvSummary;

    @BindView(R.id.tv_address_name)
    TextView tvAddressName;

    @BindView(R.id.tvWind)
    TextView tvWind;

    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;

    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;

    View overlayView;
    WindowManager windowManager;

    View backgroundView;

    private AdView adView;

    private Context context;


    private WeatherEntity weatherEntity;

    private Address address;

    private Currently currentConditions;

    private int timezoneOffsetMs = 0;


    private Unbinder unbinder;

    /**
     * Card sizes in dp, each converted to pixels with UtilsLib.convertDPtoPixel where used.
     */
    final int cardWidthDp = 326;

    /**
     * Content height with and without the turn-off row; the taller value applies whenever
     * WeatherNewsHelper.isTurnOffLimitNotReached returns true.
     */
    final int heightWithTurnOffRowDp = 285;
    final int heightWithoutTurnOffRowDp = 255;
    final int bannerOffsetDp = 160;
    final int bannerHeightDp = 180;
    /**
     * Extra background height added once a banner has loaded, e.g. 285 + 103 = 388 dp with the
     * turn-off row shown.
     */
    final int adBannerHeightDp = 103;

    /**
     * Records whether the overlay may be added; below API 23 it is set to true without a check.
     */
    boolean canDrawOverlays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CheckAct", "onCreate " + BaseApplication.getInitialized());
        // When BaseApplication reports it is initialized, the activity closes at once; finish then
        // meets a null windowManager and backgroundView, and its try blocks catch both.
        if (BaseApplication.getInitialized()) {
            finish();
        } else {

            backgroundView = new View(this);

            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


            backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
            // Any touch on the background closes the dialog; returning false leaves the event
            // unconsumed.
            backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    finish();
                    return false;
                }
            });
            setContentView(backgroundView);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


            WindowManager.LayoutParams params;
            context = this;
            // The card lives in its own window, not the activity's content, so it is inflated with
            // no parent and ButterKnife binds the fields against that view.
            overlayView = inflater.inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(this, overlayView);

            int windowType;
            // From API 26, apps must use TYPE_APPLICATION_OVERLAY for such windows, and TYPE_PHONE
            // is deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // The window wraps the card and takes no key focus. Touches outside it pass to windows
            // behind, such as this activity's background, whose listener then closes the dialog.
            // The window also reports outside touches and may appear over the lock screen.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);


            // From API 23 drawing over other apps needs the user's grant. Without it the card is
            // never added, yet the steps below still run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                canDrawOverlays = Settings.canDrawOverlays(this);

            } else {
                canDrawOverlays = true;
            }
            if (canDrawOverlays) {
                windowManager.addView(overlayView, params);
            }


            // Runs before incrementTurnOffCount, so its isTurnOffLimitNotReached check sees the
            // state from before this showing; if it calls finish, the rest of onCreate still runs.
            refreshWeather();


            // The hint is white description text, a space, then an underlined settings label in a
            // fixed link color.
            HtmlBuilder builder = new HtmlBuilder();
            builder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
            builder.u().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();


            // Html.fromHtml(String) is deprecated from API 24. FROM_HTML_MODE_LEGACY there selects
            // the legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(builder.toString()));
            }

            // Decided before incrementTurnOffCount, so this showing's increment does not affect
            // whether the row appears now.
            if (WeatherNewsHelper.isTurnOffLimitNotReached(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            WeatherNewsHelper.incrementTurnOffCount(context);

            WeatherNewsHelper.markWeatherNewsShown(context);

            loadAd();


        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Unbinding nulls the bound views, which the ad callbacks check before changing the
        // layout.
        if (unbinder != null) {
            unbinder.unbind();
        }
        // The banner made in loadAd lives as long as it is not destroyed.
        if (adView != null) {
            adView.destroy();
        }

        // finish usually runs first and has already removed the overlay, so this removal can
        // throw; the exception is only printed.
        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();

            } catch (Exception ignore) {
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Attaches the banner to the ad row and grows the background image by adBannerHeightDp; a null
     * banner changes nothing.
     */
    public void showAdView(AdView mAdView) {

        if (mAdView != null) {

            AdHelper.attachBanner(llAdsWeatherNews, mAdView);
            setBannerHeight(adBannerHeightDp);
        }

    }

    private void loadAd() {


        // A banner loads only when ads are enabled and a network connection is reported. Otherwise
        // adView stays null and the background keeps its layout height, since setBannerHeight is
        // never called.
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(context)) {

            adView = AdHelper.createWeatherNewsBanner(context, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (adView != null) {

                        adView.setVisibility(View.VISIBLE);
                        // ivBackgroundWeatherNews is null after onDestroy's unbind, so a late
                        // callback skips the layout work.
                        if (ivBackgroundWeatherNews != null) {
                            showAdView(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // On failure the background shrinks to the content height alone, e.g. 255 dp
                    // when the turn-off row is hidden.
                    if (ivBackgroundWeatherNews != null) {
                        setBannerHeight(0);
                    }


                }
            });
        }
    }

    /**
     * The image height is the content height plus bannerHeight, converted from dp to pixels, e.g.
     * 285 + 103 after a load with the row shown, or 255 + 0 after a failed load without it.
     */
    public void setBannerHeight(int bannerHeight) {


        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int defaultHeight = heightWithoutTurnOffRowDp;

        if (WeatherNewsHelper.isTurnOffLimitNotReached(context)) {
            defaultHeight = heightWithTurnOffRowDp;
        }


        params.height = UtilsLib.convertDPtoPixel(context, defaultHeight + bannerHeight);
        ivBackgroundWeatherNews.setLayoutParams(params);
    }

    /**
     * Sizes the content block to 285 or 255 dp by the same turn-off row rule as setBannerHeight,
     * and fixes the card width at 326 dp.
     */
    private void updateLayoutSizes() {
        int defaultHeight = heightWithoutTurnOffRowDp;


        if (WeatherNewsHelper.isTurnOffLimitNotReached(context)) {
            defaultHeight = heightWithTurnOffRowDp;
        }


        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        contentParams.height = UtilsLib.convertDPtoPixel(context, defaultHeight);
        llContentNews.setLayoutParams(contentParams);


        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        cardParams.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
        containerWeatherNews.setLayoutParams(cardParams);
    }

    /**
     * Fills the card for the first saved address. Any exception inside, such as a missing
     * geometry, an empty daily list or a null field, reaches the outer catch and closes the
     * dialog.
     */
    public void refreshWeather() {

        // Hidden until the forecast has been read, so a failure early on never shows a half-filled
        // card.
        containerWeatherNews.setVisibility(View.GONE);

        updateLayoutSizes();


        List<Address> listLocation = ApplicationModules.getAddressList(context);

        // With no saved address there is nothing to show, so the dialog closes.
        if (listLocation == null || listLocation.isEmpty()) {
            finish();
            return;
        }

        try {
            address = listLocation.get(0);
            // The lookup key is "lat,lng", e.g. "21.0,105.8".
            String coords = address.getGeometry().getLocation().getLat() + ","
                    + address.getGeometry().getLocation().getLng();


            weatherEntity = ApplicationModules.getInstants().getWeatherData(context,
                    coords);



            currentConditions = weatherEntity.getCurrently();

            // Today's min and max come from the first daily entry; an empty list throws and closes
            // the dialog.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);


            try {
                // Converts the forecast's offset from hours to milliseconds, e.g. "5.5" gives
                // 19,800,000. A non-numeric value keeps the previous value. A null value throws
                // NullPointerException, which this catch does not cover, so the outer catch closes
                // the dialog.
                timezoneOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignore) {
            }

            // For the device's own location the device's zone decides: its raw offset plus DST
            // savings while daylight time applies, e.g. 3,600,000 + 3,600,000 = 7,200,000 ms. That
            // result replaces the parsed value whenever the two differ.
            if (address.isCurrentAddress) {
                TimeZone timeZone = TimeZone.getDefault();
                int offsetInMilliseconds = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetInMilliseconds += timeZone.getDSTSavings();
                }

                if (timezoneOffsetMs != offsetInMilliseconds) {

                    timezoneOffsetMs = offsetInMilliseconds;

                }
            } else {
                // use the offset of the forecast's own time zone
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                // TimeZone.getTimeZone falls back to GMT for an id it does not know, which gives
                // an offset of 0.
                int offsetInMilliseconds = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetInMilliseconds += timeZone.getDSTSavings();
                }

                if (timezoneOffsetMs != offsetInMilliseconds) {

                    timezoneOffsetMs = offsetInMilliseconds;
                }
            }


            int iconResForPrecipType = WeatherUtils.getIconResource(currentConditions.getIcon());


            // The check is case-sensitive. A summary containing "Humid" replaces the weather
            // icon.
            if (currentConditions.getSummary().contains("Humid")) {
                iconResForPrecipType = R.drawable.humidity;

            }


            // The background and the icon both follow the current icon code, and the date and time
            // are shifted by timezoneOffsetMs.
            ivBackgroundWeatherNews.setImageResource(IconResolver.getBackgroundResId(currentConditions.getIcon()));
            ivSummary.setImageResource(iconResForPrecipType);
            tvDate.setText(DateFormatter.formatCurrentDate(context, timezoneOffsetMs));


            // Shows 24-hour text by default, e.g. "15:45". In 12-hour mode the text becomes
            // "03:45", and tvHourType holds the marker, e.g. "PM".
            tvHour.setText(DateFormatter.formatCurrentTime(timezoneOffsetMs, "HH:mm"));
            tvHourType.setText("");

            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatter.formatCurrentTime(timezoneOffsetMs, "hh:mm"));
                tvHourType.setText(DateFormatter.formatCurrentTime(timezoneOffsetMs, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currentConditions.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());


            // In Fahrenheit mode the values are shown as stored. Otherwise they go through
            // fahrenheitToCelsius, and either way they are rounded to whole numbers.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText("" + Math.round(currentConditions.getTemperature()));
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");

            } else {
                // Only the current temperature passes through formatTemperature; min and max are
                // plain rounded numbers.
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currentConditions.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");

                tvTypeTemperature.setText("C");
            }


            // The wind line reads as the speed text, a comma and a space, then the direction
            // derived from the bearing.
            StringBuilder wind = new StringBuilder();
            wind.append(WeatherUtils.formatWindSpeed(context, currentConditions.getWindSpeed())).append(", ")
                    .append(WeatherUtils.getWindDirection((currentConditions.getWindBearing()), context));



            tvWind.setText(wind.toString());


            StringBuilder sb = new StringBuilder();


            // The precipitation type appears in parentheses only when there is one, e.g. "(Rain)
            // 50%" for probability "0.5". Without a type, trim removes the leading space and
            // leaves "50%".
            if (!WeatherUtils.isNoPrecipitation(context, currentConditions.getPrecipType())) {
                sb.append("(").append(WeatherUtils.getPrecipTypeName(context, currentConditions.getPrecipType())).append(")");
            }


            try {
                float precipPercent = 0;

                // A null probability counts as 0. A fraction is scaled to a percent and truncated
                // by the int cast, e.g. "0.756" gives 75.
                if (currentConditions.getPrecipProbability() == null) {
                    precipPercent = 0;
                } else {
                    precipPercent = Float.parseFloat(currentConditions.getPrecipProbability()) * 100;
                }

                sb.append(" ").append((int) precipPercent);

            } catch (NumberFormatException e) {
                // A non-numeric probability also shows 0%.
                sb.append(" ").append(0);
            }

            sb.append("%");

            tvRainProbability.setText(sb.toString().trim());


        } catch (Exception e) {

            finish();

            e.printStackTrace();
        }


    }


    @Override
    public void finish() {
        // The overlay was added to WindowManager apart from the activity's own window, so it is
        // removed here. Each step has its own try, so a failed removal still lets the background
        // turn transparent and super.finish run.
        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }


        super.finish();
        Log.d("CheckAct", "finish");
    }

    /**
     * Stops the LockScreen service before the app opens; a failure is only printed.
     */
    private void stopLockScreen() {
        try {
            context.stopService(new Intent(context, LockScreen.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens MainActivity in a new task, clearing any activities above an existing instance, then
     * closes this dialog.
     */
    private void openMainActivity() {

        stopLockScreen();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        finish();
    }


    /**
     * Counts taps on the card image and is never reset, so the second tap opens the app, whether
     * or not it comes quickly.
     */
    int clickCount = 0;


    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {

        clickCount++;

        if (clickCount >= 2) {
            openMainActivity();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // MainActivity opens its drawer, where the news card can be switched off.
        stopLockScreen();
        Intent settings = new Intent(context, MainActivity.class);
        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        settings.putExtra("OPEN_APP_SETTINGS", true);
        context.startActivity(settings);
        finish();
    }

    /**
     * Got it only closes the dialog.
     */
    @OnClick(R.id.btn_got_it)
    void onGotIt() {

        finish();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {

        openMainActivity();
    }


}
