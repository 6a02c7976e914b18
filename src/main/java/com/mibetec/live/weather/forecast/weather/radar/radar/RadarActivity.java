/*
 * Shows a weather radar map in a WebView for a location passed in the intent, with a drop-down
 * menu for changing the radar overlay and an optional banner ad. onCreate reads the saved radar
 * type and the intent extras and gives the location to RadarPresenter. It then loads the radar
 * page with latitude, longitude, overlay and metric in the query. Later changes, such as a reload
 * or a new overlay choice, do not reload the page; they run JavaScript against the page's W
 * object. Page start and finish callbacks, together with a Handler-based 90-second timeout, switch
 * the screen between the progress panel and the web view.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mibetec.live.weather.forecast.weather.radar.FeatureFlags;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.activities.BaseActivity;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.AppSettings;
import com.mibetec.live.weather.forecast.weather.radar.models.radar.RadarType;
import com.mibetec.live.weather.forecast.weather.radar.radar.menu.RadarDropMenuView;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

  @BindView(R.id.tv_address_radar)
  TextView tvAddressRadar;
  @BindView(R.id.btn_back_radar)
  LinearLayout btnBackRadar;
  @BindView(R.id.btn_radar_reload)
  ImageView btnRadarReload;
  @BindView(R.id.btn_radar_gift)
  ImageView btnRadarGift;
  @BindView(R.id.view_title_radar)
  LinearLayout viewTitleRadar;
  @BindView(R.id.progressBar)
  ProgressBar progressBar;
  @BindView(R.id.tv_progress)
  TextView tvProgress;
  @BindView(R.id.rl_progress)
  RelativeLayout rlProgress;
  @BindView(R.id.btn_drop_menu_radar)
  LinearLayout btnDropMenuRadar;
  @BindView(R.id.tv_type_radar)
  TextView tvTypeRadar;
  @BindView(R.id.iv_drop_menu)
  ImageView ivDropMenu;
  @BindView(R.id.iv_close_radar)
  ImageView ivCloseRadar;
  @BindView(R.id.ll_ads_radar)
  LinearLayout llAdsRadar;
  @BindView(R.id.rl_content_radar)
  RelativeLayout rlContentRadar;
  @BindView(R.id.fr_drop_menu_radar)
  FrameLayout frDropMenuRadar;
  @BindView(R.id.web_view_radar)
  WebView webViewRadar;

  /**
   * The same object as this, kept for calls that take a Context.
   */
  private Context context;
  private RadarPresenter radarPresenter;
  private String addressName;
  private RadarDropMenuView radarOverlayMenu;
  /**
   * True while the overlay menu is inside frDropMenuRadar; toggleDropMenu flips it and
   * onRadarTypeSelected clears it.
   */
  private boolean isDropMenuOpen = false;
  /**
   * Created on first use by startLoadTimeout or onPageFinished, both reached from WebView
   * callbacks on the main thread.
   */
  private Handler handler;
  /**
   * Reset at every page start; the first finish after that start sets it and reveals the web view.
   */
  private boolean initialPageShown = false;

  /**
   * Stays 0 unless readIntentExtras finds ADDRESS_NAME, so without that extra the map opens at
   * 0,0.
   */
  private double latitude = 0;
  private double longitude = 0;
  /**
   * Replaced in onCreate by the saved type, then by each choice from the menu.
   */
  private String radarType = com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.defaultRadarType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_radar);
    ButterKnife.bind(this);
    context = this;
    // The type has to be read before loadRadarWebView builds the page URL from it.
    radarType = PreferenceHelper.getRadarType(context);
    readIntentExtras();
    // Built after readIntentExtras so the presenter receives the passed name and coordinates.
    radarPresenter = new RadarPresenter(context, addressName, latitude, longitude);
    radarPresenter.attachView(this);
    radarPresenter.loadData();
    loadAds();
    loadRadarWebView();
    tvTypeRadar.setText(com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getRadarTitle(context, radarType));
  }

  private void readIntentExtras() {
    Bundle bundle = getIntent().getExtras();
    // Without ADDRESS_NAME all three values keep their defaults (null name, 0 and 0), even when
    // ADDRESS_LAT and ADDRESS_LNG are present.
    if (bundle == null || !bundle.containsKey("ADDRESS_NAME")) {
      return;
    }
    addressName = getIntent().getStringExtra("ADDRESS_NAME");
    latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
    longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
  }

  private void toggleDropMenu() {
    // Only opening the menu needs the network. When the menu is closed and the device is offline,
    // a toast is shown and the menu stays closed; closing works offline.
    if (!isDropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
      UtilsLib.showToast(context, context.getString(R.string.network_not_found));
    } else {
      isDropMenuOpen = !isDropMenuOpen;
      if (isDropMenuOpen) {
        showDropMenu();
      } else {
        hideDropMenu();
      }
    }
  }

  private void showDropMenu() {
    frDropMenuRadar.setVisibility(View.VISIBLE);
    ivCloseRadar.setVisibility(View.VISIBLE);
    ivDropMenu.setVisibility(View.GONE);
    if (frDropMenuRadar != null) {
      // A new menu view is created on every open; hideDropMenu discards it through removeAllViews.
      radarOverlayMenu = new RadarDropMenuView(asContext(), this);
      frDropMenuRadar.addView(radarOverlayMenu);
    }
  }

  private void hideDropMenu() {
    frDropMenuRadar.removeAllViews();
    frDropMenuRadar.setVisibility(View.GONE);
    ivCloseRadar.setVisibility(View.GONE);
    ivDropMenu.setVisibility(View.VISIBLE);
  }

  @OnClick(R.id.btn_back_radar)
  void onBack() {
    onBackPressed();
  }

  @OnClick(R.id.btn_radar_reload)
  void onReload() {
    // A reload re-applies the stored position and overlay through JavaScript rather than reloading
    // the page.
    setMapView(latitude, longitude);
  }

  @OnClick(R.id.btn_radar_gift)
  void onShowGift() {

  }

  @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
  void onShowMenuRadarOverlayType() {
    toggleDropMenu();
  }

  @Override
  public void onRadarTypeSelected(RadarType type) {
    // The flag is cleared here because hideDropMenu does not touch it, and a stale true would make
    // the next tap close instead of open.
    isDropMenuOpen = false;
    tvTypeRadar.setText(type.title);
    hideDropMenu();
    radarType = type.type;
    changeOverlay(type.type);
  }

  void changeOverlay(String type) {
    StringBuilder builder = new StringBuilder();
    // The overlay id from getOverlayId is placed inside single quotes in the call
    // W.store.set('overlay', ...).
    builder.append("W.store.set('overlay', '").append(com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getOverlayId(type)).append("')");
    // A "javascript:" URL runs the script inside the loaded page without navigating away from it.
    webViewRadar.loadUrl("javascript:" + builder.toString());
    DebugLog.loge("changeLayer\n" + builder.toString());
    changeMetric(type);
  }

  void changeMetric(String type) {
    String metric = com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getMetricValue(asContext(), type);
    // An empty metric means there is no unit to set, so the setMetric call is skipped.
    if (metric.isEmpty()) {
      return;
    }
    StringBuilder builder = new StringBuilder();
    builder.append("W.overlays." + com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getOverlayId(type) + ".setMetric('");
    builder.append(metric).append("')");
    webViewRadar.loadUrl("javascript:" + builder.toString());
    DebugLog.loge("changeMetric:\n" + builder.toString());
  }

  @Override
  public void showAddressName(String address) {
    tvAddressRadar.setText(address);
    // The title comes from the saved preference, not from the radarType field.
    tvTypeRadar.setText(com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getRadarTitle(context, PreferenceHelper.getRadarType(context)));
  }

  @Override
  public void showSettings(AppSettings appSettings) {
  }

  /**
   * The position is stored first so a later reload reuses it, and any exception is printed and
   * swallowed. For example, (10.5, 106.7) produces W.maps.setView([10.5,106.7]), followed by the
   * current overlay.
   */
  public void setMapView(double lat, double lon) {
    try {
      this.latitude = lat;
      this.longitude = lon;
      StringBuilder builder = new StringBuilder();
      builder.append("W.maps.setView([").append(latitude).append(",").append(longitude).append("])");
      webViewRadar.loadUrl("javascript:" + builder.toString());
      changeOverlay(radarType);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Runs 90 seconds after a page start unless a page finish cancels it: it stops loading and
   * reveals whatever has rendered so far.
   */
  Runnable loadTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (webViewRadar != null) {
        webViewRadar.stopLoading();
        rlProgress.setVisibility(View.GONE);
        webViewRadar.setVisibility(View.VISIBLE);
      }
    }
  };

  @SuppressLint("SetJavaScriptEnabled")
  public void loadRadarWebView() {
    // The query carries lat, lng and the overlay id, then the text from getMetricQuery is appended
    // as it is.
    String url =
        "https://radar.weatherapp.example/en/radar-mobile?lat="
            + latitude
            + "&lng="
            + longitude
            + "&overlay="
            + com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getOverlayId(radarType)
            + com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils.getMetricQuery(asContext(), radarType);

    // JavaScript has to be on for the page itself and for the javascript: calls made by
    // changeOverlay, changeMetric and setMapView.
    webViewRadar.getSettings().setJavaScriptEnabled(true);
    webViewRadar.loadUrl(url);

    // Transparent background
    webViewRadar.setBackgroundColor(Color.TRANSPARENT);
    webViewRadar.getSettings().setSupportZoom(true);
    webViewRadar.getSettings().setAllowContentAccess(true);

    try {
      webViewRadar.onResume();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    webViewRadar.setWebChromeClient(
        new WebChromeClient() {
          @Override
          @SuppressLint("DefaultLocale")
          public void onProgressChanged(WebView view, int progress) {
            try {
              // progress runs from 0 to 100 and is shown like "42%"; the %% produces the literal
              // percent sign.
              tvProgress.setText(String.format("%d%%", progress));
            } catch (Exception ex) {
              // Ignored
            }
          }
        });
    webViewRadar.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start hides the web view, shows the progress panel, restarts the timeout
            // and lets this page's finish reveal the web view again.
            webViewRadar.setVisibility(View.INVISIBLE);
            rlProgress.setVisibility(View.VISIBLE);
            initialPageShown = false;

            // Start a safety timeout
            startLoadTimeout();
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
              if (handler == null) {
                handler = new Handler();
              }
              // Cancelling the timeout stops it from later halting a page that has already
              // finished.
              handler.removeCallbacks(loadTimeoutRunnable); // Stop the safety timeout
            } catch (Exception ex) {
              // Ignored
            }
            // Only the first finish after a page start reveals the web view.
            if (!initialPageShown) {
              initialPageShown = true;
              // A zero delay still defers the swap until after this callback has returned.
              handler.postDelayed(
                  () -> {
                    if (rlProgress != null) {
                      rlProgress.setVisibility(View.GONE);
                      webViewRadar.setVisibility(View.VISIBLE);
                    }
                  },
                  0);
            }
          }

          @Override
          public void onReceivedSslError(
              WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load when an SSL error occurs.
            super.onReceivedSslError(view, handler, error);
          }

          @Override
          public void onReceivedError(
              WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            DebugLog.loge("");
          }

          @Override
          public void onReceivedHttpError(
              WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            DebugLog.loge("");
          }
        });
  }

  /**
   * Start a safety timeout runnable that stops loading if the page hangs
   * for too long.
   */
  private void startLoadTimeout() {
    if (handler == null) {
      handler = new Handler();
    }
    // Removing the runnable before posting keeps at most one timeout pending, so each page start
    // restarts the full 90 seconds.
    handler.removeCallbacks(loadTimeoutRunnable);
    handler.postDelayed(loadTimeoutRunnable, 90000); // 90 seconds
  }

  public void loadAds() {
    // The gift button is hidden whether or not an ad loads.
    btnRadarGift.setVisibility(View.GONE);
    // The banner is built only when the ad flag is on and the device is online at that moment;
    // otherwise llAdsRadar stays empty.
    if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(context)) {
      WeatherConstants.adBannerRadar =
          AdHelper.createDefaultBanner(
              asContext(),
              new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                  super.onAdFailedToLoad(errorCode);
                  // The listener reads the shared static field, which onDestroy sets to null, so
                  // both callbacks check it before use.
                  if (WeatherConstants.adBannerRadar != null) {
                    WeatherConstants.adBannerRadar.setVisibility(View.GONE);
                  }
                }

                @Override
                public void onAdLoaded() {
                  super.onAdLoaded();
                  if (WeatherConstants.adBannerRadar != null) {
                    WeatherConstants.adBannerRadar.setVisibility(View.VISIBLE);
                  }
                }
              });
      // The banner is attached at once; onAdLoaded and onAdFailedToLoad then show or hide it.
      AdHelper.attachBanner(llAdsRadar, WeatherConstants.adBannerRadar);
    }
  }

  @Override
  protected void onDestroy() {
    try {
      if (handler != null) {
        // Cancelling the pending timeout first keeps it from running against the destroyed web
        // view.
        handler.removeCallbacks(loadTimeoutRunnable);
      }
      // All four steps share one try block, so an exception in one step skips the steps after it.
      webViewRadar.stopLoading();
      radarPresenter.detachView();
      webViewRadar.destroy();
    } catch (Exception e) {
      // Ignored
    }
    // The shared field would otherwise keep this screen's banner, and the screen with it.
    WeatherConstants.adBannerRadar = null;
    super.onDestroy();
  }
}
