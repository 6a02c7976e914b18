/*
 * Shows the weather page for one saved address, or an ad page in its place when the address is
 * flagged as an ad view. Data flows in this order: updateAddress starts CachedWeatherTask, which
 * reads stored weather by a "lat,lng" key. If that data is missing or stale,
 * loadWeatherFromLocation starts LocationWeatherTask, which checks storage again and otherwise
 * asks WeatherRequester for a network request. onSuccess hands the response to WeatherFetchTask,
 * which parses, stores and then calls updateUi. updateUi fills every view and caches currently,
 * today, hourlyData, dailyData, weatherData, timeOffset and timeZoneId. The unit, time and
 * background callbacks later redraw from those cached fields without a new request.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.adapter.DailyForecastAdapter;
import com.mibetec.live.weather.forecast.weather.radar.adapter.HourlyRainAdapter;
import com.mibetec.live.weather.forecast.weather.radar.custom.ChartValueFormatter;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.Pressure;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.WeatherRequester;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.AppIntents;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.IconResolver;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemClickListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemStateListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnViewToggleListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own swipe-refresh and click listener, and it passes itself as both item
 * listeners to the hourly and daily adapters, so row events come back to onItemChecked and
 * onItemClick.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, OnItemStateListener, OnViewToggleListener, OnItemClickListener {

  /**
   * The address, currently, today and the two lists start as empty placeholders; updateAddress and
   * updateUi replace them.
   */
  private Address address = new Address();
  private Currently currently = new Currently();
  private DataDay today = new DataDay();
  private ArrayList<DataHour> hourlyData = new ArrayList<>();
  private ArrayList<DataDay> dailyData = new ArrayList<>();
  /**
   * When true, updateUi writes the entity to preferences under "KEY_ADD_DATABASE_WEATHER" and
   * replaces the forecast offset with the device time zone offset.
   */
  private boolean saveToDatabase;
  /**
   * Milliseconds added to UTC timestamps before formatting; for example an entity offset of "5.5"
   * becomes 5.5 × 3,600,000 = 19,800,000.
   */
  private int timeOffset = 0;
  /**
   * onSuccess cancels any earlier parse task before starting a new one, so only the latest
   * response reaches updateUi.
   */
  private WeatherFetchTask weatherFetchTask;
  /**
   * Last entity rendered by updateUi. LocationWeatherTask reads it to skip re-rendering fresh
   * stored data, and the hourly chart observable reads its hourly list.
   */
  private WeatherEntity weatherData;
  private WeatherRequester weatherRequester;
  /**
   * Each task is cancelled before it is replaced. A cancelled AsyncTask never runs onPostExecute,
   * so an older lookup cannot overwrite a newer one.
   */
  CachedWeatherTask cachedWeatherTask;
  LocationWeatherTask locationWeatherTask;
  private RecyclerView dailyRecycler;
  private RecyclerView hourlyRecycler;
  private ImageView precipTypeIcon;
  private ImageView rateButton;
  private ImageView shareButton;
  private ImageView weatherIcon, moonPhaseImage;
  private RelativeLayout adsLayout;
  private ScrollView weatherScrollView;
  private ScrollView adsScrollView;
  private LinearLayout homeWeatherLayout;
  private LinearLayout nativeHomeAdLayout;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Set only in updateUi, right after weatherData; updateSunTimes uses it as a sign that data has
   * been loaded.
   */
  private String timeZoneId;
  private TextView dateText;
  private TextView hourText;
  private TextView precipitationText;
  private HourlyRainAdapter hourlyAdapter;
  private TextView windText;
  private TextView temperatureText, temperatureUnitText;
  private View rootView;
  private TextView rainProbabilityText;
  private TextView summaryText;
  private TextView chanceOfRainText;
  private TextView hourTypeText;
  private TextView maxTempText, minTempText, feelsLikeText;
  private TextView humidityText, sunriseText, cloudCoverText, uvIndexText, dewPointText, pressureText, sunsetText, moonPhaseText;
  private DailyForecastAdapter dailyAdapter;
  private LinearLayout locationLayout;
  private TextView currentlyDetailText;
  private TextView weatherDetailText;
  private LinearLayout adsTwoLayout;
  private LinearLayout currentlyDetailLayout;
  private LinearLayout weatherDetailLayout;
  /**
   * Created on the first details click and reused for both the current-conditions dialog and the
   * weather-detail dialog.
   */
  private WeatherDialogs currentDetailDialog;
  private LinearLayout bottomAdLayout;
  private LinearLayout nativeBottomAdLayout;
  private LineChart hourlyChart;

  /**
   * The address is stored as a Serializable argument under "Address", and onCreateView reads it
   * back into the address field.
   */
  public static WeatherHomeFragment newInstance(Address address, boolean load) {
    WeatherHomeFragment homeFragment = new WeatherHomeFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("Load", load);
    bundle.putSerializable("Address", address);
    homeFragment.setArguments(bundle);
    return homeFragment;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // initViews must run before any other code here, because every view field is looked up from
    // rootView.
    rootView = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
    initViews();
    List<Address> addressList = Preference.getAddressList(getContext());
    // The add-location button hides only when more than three addresses are saved. For example,
    // four saved addresses hide it and three leave it visible.
    if (addressList != null && addressList.size() > 3) {
      activity.getAddLocationButton().setVisibility(View.GONE);
    } else {
      activity.getAddLocationButton().setVisibility(View.VISIBLE);
    }
    // The argument overrides the empty placeholder address, so later calls such as onRefresh see
    // the address the fragment was created for.
    address = (Address) getArguments().getSerializable("Address");
    // The requester is created with this fragment; network requests are issued through it only
    // from LocationWeatherTask.
    weatherRequester = new WeatherRequester(this);
    return rootView;
  }

  /**
   * A null address is ignored completely. Otherwise the fragment remembers whether results should
   * be saved as the home address, updates the toolbar title, and either shows ads or starts
   * loading weather.
   */
  public void updateAddress(Address address, boolean saveToDatabase) {
    if (address != null) {
      this.address = address;
      this.saveToDatabase = saveToDatabase;
      boolean isAdView = this.address.isAdView();
      assert activity != null;
      List<Address> addressList = Preference.getAddressList(getContext());
      if (addressList != null && addressList.size() > 3) {
        activity.getAddLocationButton().setVisibility(View.GONE);
      } else {
        activity.getAddLocationButton().setVisibility(View.VISIBLE);
      }
      // A current-location entry without a formatted name gets the localized "current location"
      // label, so the toolbar title and the later forecast screens have a name to show.
      if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty())
          && this.address.isCurrentAddress) {
        this.address.setFormatted_address(getString(R.string.txt_current_location));
      }
      activity.setToolbarTitle(this.address.getFormatted_address());
      // Ad-view pages show the ad layout, attach two banners and skip loading weather altogether.
      if (isAdView) {
        homeWeatherLayout.setVisibility(View.GONE);
        adsLayout.setVisibility(View.VISIBLE);
        AdHelper.attachBanner(adsTwoLayout, WeatherConstants.adBanner);
        AdHelper.attachBanner(nativeHomeAdLayout, WeatherConstants.adBannerTop);
        adsScrollView.fullScroll(View.FOCUS_UP);
      } else {
        homeWeatherLayout.setVisibility(View.VISIBLE);
        adsLayout.setVisibility(View.GONE);
        weatherScrollView.fullScroll(View.FOCUS_UP);
        // Weather is loaded only when the address has geometry. The key joins latitude and
        // longitude with a comma, for example "10.5,106.7", which is the same key WeatherFetchTask
        // saves under and LocationWeatherTask reads.
        if (address != null && address.getGeometry() != null) {
          String key = address.getGeometry().getLocation().getLat()
              + ","
              + address.getGeometry().getLocation().getLng();
          if (cachedWeatherTask != null) {
            cachedWeatherTask.cancel(true);
          }
          cachedWeatherTask = new CachedWeatherTask(getContext(), key);
          cachedWeatherTask.execute("");
        }
      }
    }
  }

  /**
   * Re-attaches banners. Ad-view pages get both their banners again, while weather pages get only
   * the bottom banner.
   */
  public void updateAdLayout() {

    if (this.address.isAdView()) {
      homeWeatherLayout.setVisibility(View.GONE);
      adsLayout.setVisibility(View.VISIBLE);
      AdHelper.attachBanner(nativeHomeAdLayout, WeatherConstants.adBannerTop);
      AdHelper.attachBanner(adsTwoLayout, WeatherConstants.adBanner);
      adsScrollView.fullScroll(View.FOCUS_UP);
    } else {
      AdHelper.attachBanner(bottomAdLayout, WeatherConstants.adBanner);
    }
  }

  /**
   * Does nothing unless the fragment is attached and the address has a full location. The key is
   * built latitude first, matching the key used by updateAddress and WeatherFetchTask.
   */
  private void loadWeatherFromLocation() {
    if (getContext() != null && address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
      double longitude = address.getGeometry().getLocation().getLng();
      double latitude = address.getGeometry().getLocation().getLat();
      DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
      try {
        // Cancelling the previous lookup keeps two overlapping refreshes from both sending
        // requests.
        if (locationWeatherTask != null) locationWeatherTask.cancel(true);
        String locationKey = latitude + "," + longitude;
        locationWeatherTask = new LocationWeatherTask(getContext(), locationKey, longitude, latitude);
        locationWeatherTask.execute("");
      } catch (Exception unused) {
      }
    }
  }

  @Override
  public void onRefresh() {
    // The spinner is cleared later by onSuccess, onError, onErrorResponse or the task callbacks.
    refreshLayout.setRefreshing(true);
    // Goes through LocationWeatherTask rather than CachedWeatherTask, so data younger than 15
    // minutes still satisfies a pull-to-refresh without a network call.
    loadWeatherFromLocation();
    activity.setLocationClickable(true);
  }

  public void initViews() {
    // Tapping the location row asks the host activity to open the location screen.
    locationLayout = rootView.findViewById(R.id.ll_click_location);
    locationLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.openMyLocation();
      }
    });
    nativeHomeAdLayout = rootView.findViewById(R.id.ll_native_home_page);
    adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
    bottomAdLayout = rootView.findViewById(R.id.ll_AdView_Botton);
    nativeBottomAdLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
    homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
    adsLayout = rootView.findViewById(R.id.ll_adsview);
    currentlyDetailLayout = rootView.findViewById(R.id.ll_detail_currently);
    weatherDetailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
    // The current-conditions details link starts hidden; updateUi shows it only once the summary
    // text turns out to be ellipsized.
    homeWeatherLayout.setVisibility(View.VISIBLE);
    currentlyDetailLayout.setVisibility(View.GONE);
    weatherDetailLayout.setVisibility(View.VISIBLE);
    hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
    currentlyDetailText = rootView.findViewById(R.id.tv_detail_currently);
    weatherDetailText = rootView.findViewById(R.id.tv_detail_weather_detail);
    chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);
    // The refresh spinner uses the red strip colour, and onRefresh is its handler.
    refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorSchemeResources(R.color.red_strip);
    weatherScrollView = rootView.findViewById(R.id.scrollWeather);
    adsScrollView = rootView.findViewById(R.id.scroll_page_ads);
    assert activity != null;
    hourTypeText = rootView.findViewById(R.id.tvHourType);

    dateText = rootView.findViewById(R.id.tvDate);
    hourText = rootView.findViewById(R.id.tvHour);
    temperatureText = rootView.findViewById(R.id.tvTemperature);
    temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
    maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
    minTempText = rootView.findViewById(R.id.tvMinTemperature);
    rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
    windText = rootView.findViewById(R.id.tvWind);
    summaryText = rootView.findViewById(R.id.tvSummary);
    precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
    rateButton = rootView.findViewById(R.id.iv_rate_home);
    shareButton = rootView.findViewById(R.id.iv_share_home);


    humidityText = rootView.findViewById(R.id.tvHumidity);
    precipitationText = rootView.findViewById(R.id.tvPrecipitation);
    feelsLikeText = rootView.findViewById(R.id.tvWillHome);
    sunriseText = rootView.findViewById(R.id.tvSunrise);
    dewPointText = rootView.findViewById(R.id.tvDewPoint);
    cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
    uvIndexText = rootView.findViewById(R.id.tv_uv_index);
    pressureText = rootView.findViewById(R.id.tvPressure);
    sunsetText = rootView.findViewById(R.id.tvSunset);
    weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
    moonPhaseText = rootView.findViewById(R.id.tv_moon_phases);
    moonPhaseImage = rootView .findViewById(R.id.iv_moon_phases);

    dailyRecycler = rootView.findViewById(R.id.rvDay);
    hourlyRecycler = rootView.findViewById(R.id.rvHour);

    TextView moreHourView = rootView.findViewById(R.id.llMoreHour);
    TextView moreDayView = rootView.findViewById(R.id.llMoreDay);

    // Both bottom ad containers start hidden; updateAdLayout later attaches a banner to the bottom
    // layout for weather pages.
    nativeBottomAdLayout.setVisibility(View.GONE);
    bottomAdLayout.setVisibility(View.GONE);

    // The more-hours and more-days labels, the two lists and the two detail links all go through
    // the shared onClick switch.
    moreHourView.setOnClickListener(this);
    moreDayView.setOnClickListener(this);

    hourlyRecycler.setOnClickListener(this);
    dailyRecycler.setOnClickListener(this);
    currentlyDetailText.setOnClickListener(this);
    weatherDetailText.setOnClickListener(this);

    weatherScrollView.fullScroll(View.FOCUS_UP);
    adsScrollView.fullScroll(View.FOCUS_UP);

    // Pull-to-refresh is enabled only while the weather scroll view is at its top, so a downward
    // drag in the middle of the page scrolls the content instead of starting a refresh.
    weatherScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
      if (weatherScrollView.getScrollY() == 0) {
        refreshLayout.setEnabled(true);
      } else refreshLayout.setEnabled(false);
    });

    // Share and rate are handled inline rather than in onClick.
    shareButton.setOnClickListener(view -> AppIntents.shareApp(getActivity()));
    rateButton.setOnClickListener(view -> WeatherUtils.rateApp(getContext()));

  }

  @Override
  public void onSuccess(RequestTag requestTag, String response, String extra) {
    // Logs which address the response belongs to before handling it.
    Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());

    // The loading dialog and spinner are cleared for every request tag, and only weather responses
    // are parsed.
    WeatherUtils.hideLoading();
    refreshLayout.setRefreshing(false);
    if (requestTag.equals(RequestTag.WEATHER_REQUEST)) {
      if (weatherFetchTask != null) {
        weatherFetchTask.cancel(true);
        weatherFetchTask = null;
      }
      // Parsing, saving and widget updates happen off the main thread in WeatherFetchTask; its
      // onPostExecute then renders on the main thread.
      weatherFetchTask = new WeatherFetchTask(response);
      weatherFetchTask.execute("");
    }
    // The base class sees the response only after this fragment has started its own handling.
    super.onSuccess(requestTag, response, extra);
  }

  /**
   * The observer receives the full list of hourly temperatures and passes at most the first 24 to
   * the chart. onSubscribe, onError and onComplete do nothing, so a failure simply leaves the
   * chart unchanged.
   */
  public Observer<ArrayList<Integer>> createHourlyTempObserver() {
    return new Observer<ArrayList<Integer>>() {
      @Override
      public void onNext(ArrayList<Integer> integers) {
        showFirstHours(integers);
      }

      @Override
      public void onSubscribe(Disposable disposable) {
      }

      // The chart shows at most 24 hours
      public void showFirstHours(ArrayList<Integer> tempList) {
        ArrayList<Integer> firstHours = new ArrayList<>();
        // The loop stops at the end of the list or after 24 entries. For example, 48 hours give 24
        // points and 10 hours give 10.
        for (int i = 0; i < tempList.size() && i != 24; i++) {
          firstHours.add(tempList.get(i));
        }
        showHourlyChart(firstHours);
      }

      @Override
      public void onError(Throwable throwable) {
      }

      @Override
      public void onComplete() {
      }
    };
  }

  /**
   * Builds rounded hourly temperatures from weatherData on the subscribing thread. Values are
   * shown as given when Fahrenheit is selected; otherwise each raw value is converted to Celsius
   * first and then rounded. With no data an empty list is emitted, which showHourlyChart ignores.
   */
  public Observable<ArrayList<Integer>> createHourlyTempObservable() {
    return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
        ArrayList<Integer> tempList = new ArrayList<>();

        if (weatherData != null && !weatherData.getHourly().getData().isEmpty()) {
          ArrayList<DataHour> dataHourList = weatherData.getHourly().getData();
          for (DataHour dataHour : dataHourList) {
            int temperature = (int) Math.round(dataHour.getTemperature());
            if (!isFahrenheit()) {
              temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()));
            }
            tempList.add(temperature);
          }
        }

        // Emits only while the subscriber is still attached, then completes right away, so exactly
        // one list is delivered per subscription.
        if (!emitter.isDisposed()) {
          emitter.onNext(tempList);
          emitter.onComplete();
        }
      }
    });
  }

  /**
   * The list is built on an io thread and delivered on the main thread, because the chart views
   * may only be changed on the UI thread.
   */
  public void loadHourlyTemperatures() {
    createHourlyTempObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(createHourlyTempObserver());
  }

  /**
   * Rebuilds the hourly adapter with the current units and clock format each time it is called,
   * which is why both unit changes and sun-time changes call it. It then starts the chart load.
   * Adapter errors are logged and do not stop the scroll step below.
   */
  public void setupHourlyAndDaily() {
    try {
      hourlyAdapter = new HourlyRainAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, this);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
      hourlyRecycler.setLayoutManager(layoutManager);
      hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
      hourlyRecycler.setAdapter(hourlyAdapter);
      loadHourlyTemperatures();
      // On API 24 and later, the list is given a minimum width of one cell per hour: 70 dp in
      // 12-hour mode and 50 dp otherwise. For example, 24 hours in 12-hour mode need 24 × 70 =
      // 1,680 dp.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        if (is12HourFormat()) {
          hourlyRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
        } else {
          hourlyRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
        }
      }

    } catch (Exception e) {
      DebugLog.loge(e);
    }
    try {
      final HorizontalScrollView hourlyScroll = rootView.findViewById(R.id.scroll_view24_hour);
      // In right-to-left layouts the horizontal scroller is moved to its right edge after 100 ms,
      // once layout has had a chance to run. Any error there is ignored.
      if (isRtl()) {
        hourlyScroll.postDelayed(new Runnable() {
          @Override
          public void run() {
            try {
              hourlyScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            } catch (Exception e) {
            }
          }
        }, 100);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Below API 17 the direction comes from the default locale, and otherwise from the resource
   * configuration. The fragment must be attached, because getContext() is used without a check.
   */
  public boolean isRtl() {
    boolean isRtl;
    Configuration configuration = getContext().getResources().getConfiguration();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    } else {
      isRtl = configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
    return isRtl;
  }

  /**
   * Sorts a copy so the caller's hour order stays intact, then pads the axis with 2 degrees above
   * the maximum and 5 below the minimum. For example, [18, 25, 21] gives an axis from 13 to 27. An
   * empty list leaves the axis untouched.
   */
  private void setAxisRange(ArrayList<Integer> tempList, YAxis axis) {
    ArrayList<Integer> tempSortList = new ArrayList<>(tempList);
    Collections.sort(tempSortList);
    if (!tempSortList.isEmpty()) {
      axis.setAxisMaximum(tempSortList.get(tempSortList.size() - 1) + 2);
      axis.setAxisMinimum(tempSortList.get(0) - 5);
    }
  }

  /**
   * Skipped when the chart view is missing or the list is empty. All touch, zoom and drag handling
   * is turned off, so the chart only displays values.
   */
  public void showHourlyChart(ArrayList<Integer> tempList) {
    if (hourlyChart != null && !tempList.isEmpty()) {
      updateChartLayoutParams();
      hourlyChart.getDescription().setEnabled(false);
      hourlyChart.setDragEnabled(false);
      hourlyChart.setScaleEnabled(false);
      hourlyChart.setPinchZoom(false);
      hourlyChart.setTouchEnabled(false);
      hourlyChart.setDrawGridBackground(false);
      hourlyChart.setDragDecelerationEnabled(false);
      // In right-to-left layouts the values are reversed so the first hour appears on the right.
      // For example, [20, 22, 25] is drawn as [25, 22, 20].
      if (isRtl()) {
        ArrayList<Integer> tempListRtl = new ArrayList<>();
        for (int i = tempList.size() - 1; i >= 0; i--) {
          tempListRtl.add(tempList.get(i));
        }
        drawHourlyChart(tempListRtl);
      } else {
        drawHourlyChart(tempList);
      }
      // The legend and the x axis are hidden; the hour labels come from the hourly list above the
      // chart.
      hourlyChart.getLegend().setEnabled(false);
      XAxis xAxis = hourlyChart.getXAxis();
      xAxis.setDrawGridLines(false);
      xAxis.setDrawAxisLine(false);
      xAxis.setTextColor(Color.TRANSPARENT);
      hourlyChart.getXAxis().setEnabled(false);
    }
  }

  /**
   * Each temperature becomes an entry whose x value is its index, 0 to n−1. The y axis is sized
   * from the same list and then hidden.
   */
  public void drawHourlyChart(ArrayList<Integer> tempList) {
    YAxis yAxis = hourlyChart.getAxisLeft();
    setAxisRange(tempList, yAxis);
    yAxis.setDrawGridLines(false);
    yAxis.setDrawAxisLine(false);
    yAxis.setEnabled(false);
    hourlyChart.getAxisRight().setEnabled(false);

    ArrayList<Entry> entries = new ArrayList<>();

    for (int i = 0; i < tempList.size(); i++) {
      entries.add(new Entry(i, tempList.get(i), null));
    }

    // When the chart already has a data set, only its values are replaced and both the data and
    // the chart are notified. This keeps the styling made on the first draw. The cast relies on
    // data set 0 having been created by the else branch.
    if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
      ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(entries);
      hourlyChart.getData().notifyDataChanged();
      hourlyChart.notifyDataSetChanged();
    } else {
      // First draw: a line without point circles, with a filled area under it, white value labels
      // formatted by ChartValueFormatter, and highlighting turned off.
      final LineDataSet dataSet = new LineDataSet(entries, "");
      dataSet.setDrawCircles(false);
      dataSet.setDrawFilled(true);
      dataSet.setColor(Color.parseColor("#ead709"));
      dataSet.setLineWidth(2.0f);
      dataSet.setValueTextSize(14.0f);
      dataSet.setValueTextColor(Color.WHITE);
      dataSet.setValueFormatter(new ChartValueFormatter(getContext()));


      // The gradient fill drawable is used on API 18 and later; older devices get a plain white
      // fill.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
      } else {
        dataSet.setFillColor(Color.WHITE);
      }

      ArrayList<ILineDataSet> dataSets = new ArrayList<>();
      dataSets.add(dataSet); // add the data sets
      LineData lineData = new LineData(dataSets);
      lineData.setHighlightEnabled(false);
      hourlyChart.setData(lineData);
    }
    // Forces a redraw, since setting values alone does not repaint the view.
    hourlyChart.invalidate();
  }

  /**
   * Side margins are 16 dp in 12-hour mode and 7 dp in 24-hour mode. The cast requires the chart's
   * parent to be a LinearLayout.
   */
  public void updateChartLayoutParams() {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
    if (is12HourFormat()) {
      params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
      params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
    } else {
      params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
      params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
    }
    hourlyChart.setLayoutParams(params);
  }

  /**
   * Central renderer for both stored and freshly parsed data. It returns immediately if the
   * fragment is detached. When saveToDatabase is set, the entity is written to preferences before
   * the null check, and only a non-null entity goes on to update the fields and views.
   */
  private void updateUi(WeatherEntity weatherEntity) {
    if (getContext() == null) return;
    if (saveToDatabase) {
      PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
    }
    if (weatherEntity != null) {
      DebugLog.loge("updateUI");
      weatherData = weatherEntity;
      try {
        // Offset in hours converted to milliseconds
        timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
      } catch (NumberFormatException e) {
      }
      weatherScrollView.fullScroll(View.FOCUS_UP);
      adsScrollView.fullScroll(View.FOCUS_UP);

      currently = weatherEntity.getCurrently();
      if (saveToDatabase) {
        // For the address being saved, the device zone's offset replaces the forecast offset: the
        // raw offset plus the DST savings while daylight time is in effect. For example, a UTC+1
        // zone in summer with one hour of DST gives 7,200,000 ms. The result is stored under
        // "KEY_HOME_ADDRESS_OFFSET".
        int timeOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
          timeOffset += TimeZone.getDefault().getDSTSavings();
        }
        if (this.timeOffset != timeOffset) {
          this.timeOffset = timeOffset;
        }
        PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", this.timeOffset, getContext());
      }
      int weatherIconId;
      // A summary containing "Humid" overrides the icon mapping with the humidity drawable. The
      // same id is later set on the precipitation-type icon.
      weatherIconId = WeatherUtils.getIconResource(currently.getIcon());
      if (currently.getSummary().contains("Humid")) {
        weatherIconId = R.drawable.humidity;
      }
      timeZoneId = weatherEntity.getTimezone();

      // Timestamps from the entity are in seconds and are multiplied by 1000 before formatting.
      // The date line is the weekday abbreviation followed by the formatted date.
      dateText.setText(DateFormatter.formatDate(currently.getTime() * 1000L, timeOffset, "EEE") + " " + DateFormatter.formatDate(currently.getTime() * 1000L, timeOffset, getContext()));
      hourText.setText(DateFormatter.formatDate(currently.getTime() * 1000L, timeOffset, "HH:mm"));


      summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));

      // Lists longer than 24 entries are cut to indices 0 through 23, so 48 hours become 24 and
      // shorter lists stay as they are. This trimmed list feeds the hourly adapter and the
      // more-hours screen, while the chart reads weatherData on its own.
      hourlyData = weatherEntity.getHourly().getData();
      if (hourlyData != null && hourlyData.size() > 24) {
        ArrayList<DataHour> dataHours = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
          dataHours.add(hourlyData.get(i));
        }
        hourlyData = dataHours;
      }
      dailyData = weatherEntity.getDaily().getData();
      // The daily list must have at least one entry, because day 0 supplies today's min and max
      // and the sunrise and sunset times.
      today = dailyData.get(0);
      if (!is12HourFormat()) {
        sunriseText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
        sunsetText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
      } else {

        sunriseText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
        sunsetText.setText(DateFormatter.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
      }


      // Replaces the forecast time just written to hourText with the current time, shifted by
      // timeOffset.
      updateTimeText();

      // Temperatures are shown rounded, as given when Fahrenheit is selected and converted to
      // Celsius otherwise, with the unit letter set to match.
      if (isFahrenheit()) {
        temperatureText.setText((new StringBuilder()).append("").append(Math.round(currently.getTemperature())).toString());
        minTempText.setText((new StringBuilder()).append("").append(Math.round(today.getTemperatureMin())).toString());
        maxTempText.setText((new StringBuilder()).append("").append(Math.round(today.getTemperatureMax())).toString());
        temperatureUnitText.setText("F");

      } else {
        if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
          temperatureText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))).toString());
        } else {
          temperatureText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))).toString());
        }

        minTempText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))).toString());
        maxTempText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))).toString());
        temperatureUnitText.setText("C");

      }
      weatherIcon.setImageResource(weatherIconId);
      // Cloud cover and humidity are fractions turned into whole percentages; for example 0.37
      // becomes 37%.
      long cloudCover = Math.round(currently.getCloudCover() * 100.0);

      cloudCoverText.setText(cloudCover + "%");
      humidityText.setText((Math.round(((currently.getHumidity()) * 100))) + "%");

      // The moon phase arrives as a string and is parsed as a double. A non-numeric value throws
      // NumberFormatException out of updateUi, since nothing here catches it.
      moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()));

      moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
      StringBuilder uvBuilder = new StringBuilder();
      // The UV index is truncated to an integer and followed by its level label in parentheses.
      uvBuilder.append((int) currently.getUvIndex()).append(" ");
      uvBuilder.append("(").append(WeatherUtils.getUvIndexLevel(getContext(), currently.getUvIndex())).append(")");

      uvIndexText.setText(uvBuilder.toString());


      // The precipitation type is added in parentheses only when there is precipitation. The
      // probability fraction is then truncated to a percent: "0.35" gives 35%, a null value gives
      // 0%, and an unparsable one also gives 0.
      StringBuilder rainBuilder = new StringBuilder();
      if (!WeatherUtils.isNoPrecipitation(getContext(), currently.getPrecipType())) {
        rainBuilder.append("(").append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType())).append(")");
      }
      try {
        float probability = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());
        rainBuilder.append(" ").append((int) (probability * 100));
      } catch (NumberFormatException e) {
        rainBuilder.append(" 0");
      }
      rainBuilder.append("%");
      chanceOfRainText.setText(rainBuilder.toString().trim());
      rainProbabilityText.setText(rainBuilder.toString().trim());
      // Shows up to six decimal places with no trailing zeros; for example 2.0 becomes "2" and
      // 0.0123 stays "0.0123".
      DecimalFormat df = new DecimalFormat("#0.######");
      if (isFahrenheit()) {
        dewPointText.setText((new StringBuilder()).append("").append(Math.round(currently.getDewPoint())).toString());
        feelsLikeText.setText((new StringBuilder()).append("").append(Math.round(currently.getApparentTemperature())).toString());
      } else {
        dewPointText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))).toString());
        feelsLikeText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))).toString());

      }
      // updateWindText writes the formatted wind speed into rainProbabilityText, replacing the
      // rain text set just above. windText then gets the compass direction from the bearing.
      updateWindText();
      windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
      // The precipitation unit preference defaults to mm. The stored intensity is treated as
      // inches and converted when mm is chosen.
      if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
      } else {
        precipitationText.setText(df.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
      }
      // The pressure preference defaults to mbar. mmHg and inHg are converted from mbar, while hPa
      // and mbar show the same rounded number with different labels.
      if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg)));
      } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg)));
      } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
      } else {
        pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
      }

      // Must run after hourlyData has been replaced and trimmed, because the adapter and the
      // minimum width are built from it.
      setupHourlyAndDaily();

      // The daily adapter is built over the same list that onItemChecked indexes in weatherData,
      // so a row position matches a day. On API 23 and later the list gets a minimum height of 600
      // px.
      dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timeZoneId, isFahrenheit(), this, this);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
      dailyRecycler.setLayoutManager(layoutManager);
      dailyRecycler.setItemAnimator(new DefaultItemAnimator());
      dailyRecycler.setNestedScrollingEnabled(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        dailyRecycler.setMinimumHeight(600);
      }
      dailyRecycler.setAdapter(dailyAdapter);
      dailyAdapter.notifyDataSetChanged();
      precipTypeIcon.setImageResource(weatherIconId);

      // The host activity's background follows the current icon, unless the background-hidden
      // setting says otherwise.
      activity.setHomeImage(IconResolver.getBackgroundResId(currently.getIcon()), isBackgroundHidden());

      weatherScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
        if (weatherScrollView.getScrollY() == 0) {
          refreshLayout.setEnabled(true);
        } else refreshLayout.setEnabled(false);
      });
      // Posted so the summary has been laid out before ellipsis is checked; the details link shows
      // only when the summary text is cut off.
      summaryText.post(() -> {
        if ((WeatherUtils.isEllipsized(summaryText))) {
          currentlyDetailLayout.setVisibility(View.VISIBLE);
        } else {
          currentlyDetailLayout.setVisibility(View.GONE);
        }
      });
      scrollHourlyToEnd();
    }
  }

  /**
   * Posted to the main looper so it runs after the new adapter has been set. It acts only in
   * right-to-left layouts, scrolling to the last hourly item, and any failure is logged.
   */
  private void scrollHourlyToEnd() {
    new Handler().post(() -> {
      if (isRtl()) {
        try {
          hourlyRecycler.smoothScrollToPosition(hourlyRecycler.getAdapter().getItemCount() - 1);
        } catch (Exception e) {
          DebugLog.loge(e);
        }
      }
    });
  }


  /**
   * Wind speed is treated as mph and converted according to the "WIND_SPEED_UNIT" preference,
   * which defaults to km/h. Values are rounded, and any unrecognized unit falls back to miles.
   * Nothing happens when currently is null.
   */
  private void updateWindText() {
    if (currently != null) {
      StringBuilder windSpeedBuilder = new StringBuilder();

      if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
        windSpeedBuilder.append(" ").append(getContext().getString(R.string.distance_km));
      } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))));
        windSpeedBuilder.append(" ").append(getContext().getString(R.string.distance_ms));
      } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(currently.getWindSpeed()))));
        windSpeedBuilder.append(" ").append(getContext().getString(R.string.distance_knot));
      } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed()))));
        windSpeedBuilder.append(" ").append(getContext().getString(R.string.distance_fts));
      } else {
        windSpeedBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())));
        windSpeedBuilder.append(" ").append(getContext().getString(R.string.distance_mi));
      }
      rainProbabilityText.setText(windSpeedBuilder.toString());
    }
  }

  /**
   * Redraws temperatures from the cached currently and today values without a new request. It then
   * rebuilds the hourly and daily adapters, because they take the Fahrenheit flag only at
   * construction.
   */
  @Override
  public void onUnitsChanged() {
    super.onUnitsChanged();
    if (isFahrenheit()) {
      feelsLikeText.setText((new StringBuilder()).append("").append(Math.round(currently.getApparentTemperature())).toString());
      temperatureText.setText((new StringBuilder()).append("").append(Math.round(currently.getTemperature())).toString());
      minTempText.setText((new StringBuilder()).append("").append(Math.round(today.getTemperatureMin())).toString());
      maxTempText.setText((new StringBuilder()).append("").append(Math.round(today.getTemperatureMax())).toString());
      temperatureUnitText.setText("F");
      dewPointText.setText((new StringBuilder()).append("").append(Math.round(currently.getDewPoint())).toString());

    } else {
      dewPointText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))).toString());
      feelsLikeText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))).toString());

      minTempText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))).toString());
      maxTempText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))).toString());

      temperatureUnitText.setText("C");
      if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
        temperatureText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))).toString());
      } else {
        temperatureText.setText((new StringBuilder()).append("").append(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))).toString());
      }

    }
    setupHourlyAndDaily();
    dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timeZoneId, isFahrenheit(), this, this);
    dailyRecycler.setAdapter(dailyAdapter);
    dailyAdapter.notifyDataSetChanged();
  }

  /**
   * Uses the same unit rule as updateUi, applied to the cached current intensity.
   */
  @Override
  public void updatePrecipitationText() {
    super.updatePrecipitationText();

    DecimalFormat df = new DecimalFormat("#0.######");
    if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
      precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
    } else {
      precipitationText.setText(df.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
    }
  }

  /**
   * Uses the same four-way unit choice as updateUi, applied to the cached current pressure.
   */
  @Override
  public void updatePressureText() {
    super.updatePressureText();
    if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
      pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg)));
    } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
      pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg)));
    } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
      pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
    } else {
      pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
    }
  }

  /**
   * Falls back to the default background only if currently was set to null by an entity without
   * current data.
   */
  @Override
  public void updateBackground() {
    super.updateBackground();
    if (currently != null) {
      activity.setHomeImage(IconResolver.getBackgroundResId(currently.getIcon()), isBackgroundHidden());
    } else {
      activity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
    }
  }

  @Override
  public void refreshWind() {
    super.refreshWind();
    updateWindText();
  }

  /**
   * Runs only after a load has happened, because timeZoneId is assigned in updateUi right after
   * weatherData. It then redraws sunrise and sunset in the selected clock format, the clock text
   * and the hourly list.
   */
  @Override
  public void updateSunTimes() {
    super.updateSunTimes();
    if (timeZoneId != null) {

      if (!is12HourFormat()) {
        sunriseText.setText(DateFormatter.formatDate(weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
        sunsetText.setText(DateFormatter.formatDate(weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
      } else {
        sunriseText.setText(DateFormatter.formatDate(weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
        sunsetText.setText(DateFormatter.formatDate(weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
      }
      updateTimeText();
      setupHourlyAndDaily();

    }
  }

  /**
   * Shows today's date in the forecast zone rather than the date of the loaded forecast.
   */
  @Override
  public void updateDateText() {
    super.updateDateText();
    dateText.setText(DateFormatter.formatCurrentDate(getContext(), timeOffset));
  }

  /**
   * Clears the loading dialog and spinner for every tag. Weather request errors also clear the
   * requester's loading flag and unlock the location button. They reset the background unless the
   * status code is -101, and show a toast for a non-empty message.
   */
  @Override
  public void onError(RequestTag requestTag, int statusCode, String errorMessage) {
    WeatherUtils.hideLoading();
    refreshLayout.setRefreshing(false);
    Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
    if (requestTag.equals(RequestTag.WEATHER_REQUEST)) {
      weatherRequester.setLoading(false);
      activity.setLocationClickable(true);
      if (statusCode != -101) {
        activity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
      }
      refreshLayout.setRefreshing(false);
      if (!errorMessage.isEmpty()) showToast(errorMessage);
    }
    super.onError(requestTag, statusCode, errorMessage);
  }

  /**
   * Network-library errors reset the background and stop the spinner after the base class has
   * handled them.
   */
  @Override
  public void onErrorResponse(com.android.volley.VolleyError error) {
    super.onErrorResponse(error);
    activity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
    refreshLayout.setRefreshing(false);
  }

  /**
   * Both more buttons open their screens only when hourlyData is non-empty, even the daily one.
   * Before the detail fragment is shown, the drawer is locked closed and the fragment receives the
   * lists, time zone, offset and address name.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.llMoreDay:
        if (hourlyData.size() != 0) {
          activity.detailFragment = new DailyFragment();
          Bundle bundle = new Bundle();
          bundle.putSerializable("KEY_DAY", dailyData);
          bundle.putString("KEY_TIMEZONE", timeZoneId);
          bundle.putInt("KEY_OFFSET", timeOffset);
          bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
          activity.detailFragment.setArguments(bundle);
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
          activity.showFragment(activity.detailFragment, true);
          break;
        } else break;
      case R.id.llMoreHour:
        if (hourlyData.size() != 0) {

          activity.searchFragment = new HourlyListFragment();
          Bundle bundle2 = new Bundle();
          bundle2.putSerializable("KEY_HOURLY", hourlyData);
          bundle2.putSerializable("KEY_DAY", dailyData);
          bundle2.putString("KEY_TIMEZONE", timeZoneId);
          bundle2.putInt("KEY_OFFSET", timeOffset);
          bundle2.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
          activity.searchFragment.setArguments(bundle2);
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
          activity.showFragment(activity.searchFragment, true);
          break;
        } else break;
      // Both detail dialogs reuse a single WeatherDialogs instance and are given the cached
      // current values and offset.
      case R.id.tv_detail_currently:
        if (currentDetailDialog == null) {
          currentDetailDialog = new WeatherDialogs();
        }
        currentDetailDialog.showCurrentlyDialog(getContext(), currently, timeOffset, today);
        break;
      case R.id.tv_detail_weather_detail:
        if (currentDetailDialog == null) {
          currentDetailDialog = new WeatherDialogs();
        }
        currentDetailDialog.showWeatherDetailDialog(getContext(), weatherData, currently, timeOffset);
        break;
      default:
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewToggled(View view, boolean enabled) {
  }

  /**
   * A tap on a day row opens the hourly screen for that day's timestamp and address coordinates. A
   * current-location address starts that screen refreshing. Any failure, such as missing geometry
   * or an index out of range, is logged and nothing is shown.
   */
  @Override
  public void onItemChecked(View view, int listItemClicked, boolean isActive) {
    switch (view.getId()) {
      case R.id.tvDayItem:
        try {
          if (weatherData != null) {
            String addressName = this.address.getFormatted_address();
            double latitude = this.address.getGeometry().getLocation().getLat();
            double longitude = this.address.getGeometry().getLocation().getLng();
            long date = weatherData.getDaily().getData().get(listItemClicked).getTime();
            activity.weatherFragment = WeatherHourlyFragment.newInstance(addressName, timeZoneId, latitude, longitude, date);
            if (address.isCurrentAddress) {
              activity.weatherFragment.setRefreshing(true);
            }
            activity.weatherFragment.setDay(weatherData.getDaily().getData().get(listItemClicked));
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            activity.showFragment(activity.weatherFragment, true);
          }
        } catch (Exception e) {
          DebugLog.loge(e);
        }
        break;
    }
  }

  @Override
  public void onItemClick(View view, int listItemClicked) {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Formats the current time shifted by timeOffset. In 24-hour mode the AM/PM label is cleared,
   * and in 12-hour mode it shows the marker. Errors are logged.
   */
  @Override
  public void updateTimeText() {
    try {
      if (!is12HourFormat()) {
        hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
        hourTypeText.setText("");
      } else {
        hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
        hourTypeText.setText(DateFormatter.formatCurrentTime(timeOffset, "a"));
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Parses a raw response off the main thread, then renders it in onPostExecute. doInBackground
   * returns true whether or not parsing worked, so onPostExecute checks weatherResult instead of
   * its argument.
   */
  private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
    private String response;
    private WeatherEntity weatherResult = null;

    WeatherFetchTask(String response) {
      this.response = response;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
      weatherResult = WeatherUtils.parseWeather(response);
      if (weatherResult != null) {
        weatherResult.setAddressFormatted(address.getFormatted_address());
        // The update time stamped here is what the 30-minute check in CachedWeatherTask and the
        // 15-minute check in LocationWeatherTask compare against.
        weatherResult.setUpdatedTime(System.currentTimeMillis());
        if (address != null) {
          try {
            String key = address.getGeometry().getLocation().getLat()
                    + ","
                    + address.getGeometry().getLocation().getLng();
            // Saved under the same "lat,lng" key that both lookup tasks read, and any save failure
            // is only printed.
            ApplicationModules.getInstants().saveWeatherData(getContext(), key, weatherResult);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Home-screen widgets are refreshed only when parsing succeeded.
        WeatherUtils.updateWidgets(getContext());
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
      if (weatherResult != null) {
        updateUi(weatherResult);
      }
      // The spinner is stopped and the location button unlocked even when parsing failed.
      refreshLayout.setRefreshing(false);
      activity.setLocationClickable(true);
    }
  }

  /**
   * First lookup after an address is chosen. A stored entry sets the background at once. An entry
   * older than 30 minutes, or no entry at all, triggers loadWeatherFromLocation; otherwise the
   * stored data is rendered directly.
   */
  private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
    private Context context;
    private String cacheKey;

    public CachedWeatherTask(Context context, String cacheKey) {
      this.context = context;
      this.cacheKey = cacheKey;
    }

    @Override
    protected WeatherEntity doInBackground(String... params) {
      return ApplicationModules.getInstants().getWeatherData(getContext(), cacheKey);
    }

    @Override
    protected void onPostExecute(WeatherEntity cachedData) {
      if (cachedData != null) {
        activity.setHomeImage(IconResolver.getBackgroundResId(cachedData.getCurrently().getIcon()), isBackgroundHidden());
        // For example, data updated 40 minutes ago is 2,400,000 ms old, which is more than
        // 1,800,000, so a reload starts instead of a render.
        if (((System.currentTimeMillis() - cachedData.getUpdatedTime()) > 1800000L)) { // older than 30 minutes
          loadWeatherFromLocation();
        } else {
          updateUi(cachedData);
        }
      }
      else {
        loadWeatherFromLocation();
      }
    }
  }

  /**
   * Second lookup, used by refreshes and by stale first lookups. Data younger than 15 minutes is
   * rendered only if nothing has been rendered yet. Otherwise a network request is made when
   * online, and when offline the default background and a no-network toast are shown.
   */
  private class LocationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
    private Context context;
    private String locationKey;
    double longitude;
    double latitude;

    public LocationWeatherTask(Context context, String key, double longitude, double latitude) {
      this.context = context;
      this.locationKey = key;
      this.longitude = longitude;
      this.latitude = latitude;
    }


    @Override
    protected WeatherEntity doInBackground(String... params) {
      return ApplicationModules.getInstants().getWeatherData(context, locationKey);
    }

    @Override
    protected void onPostExecute(WeatherEntity cachedData) {
      // Stored data younger than 15 minutes is used instead of a new request
      if (cachedData != null && (System.currentTimeMillis() - cachedData.getUpdatedTime()) < 900000L) {
        DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(cachedData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
        if (weatherData == null) {
          updateUi(cachedData);
        }
        refreshLayout.setRefreshing(false);
        activity.setLocationClickable(true);
      } else {
        if (WeatherUtils.isNetworkAvailable(context)) {
          // The loading dialog shown here is dismissed by onSuccess or onError. The request takes
          // latitude and longitude in that order.
          WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));
          weatherRequester.getWeatherData(latitude, longitude, 0L);
        } else {
          activity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
          refreshLayout.setRefreshing(false);
          UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        }
      }
    }
  }
}
