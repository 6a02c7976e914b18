/*
 * Builds the two pages of a lock-screen ViewPager from one WeatherEntity. Page 0 is a banner with
 * a clock, current conditions, an hourly strip and an unlock bar. Page 1 is a detail view with
 * hourly and daily lists plus humidity, pressure, sun and moon data. The constructor registers for
 * minute ticks and three WeatherConstants notifiers, and turns the entity's hour offset into
 * milliseconds for hourly and sunrise/sunset times. bindBanner keeps the clock TextViews in fields
 * so the tick receiver can refresh them, and its settings dialog saves preferences, schedules or
 * cancels alarms and can stop the lock service. The owner must call unregisterTimeReceiver to undo
 * the constructor's receiver registration.
 */
package com.mibetec.live.weather.forecast.weather.radar.adapter;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibetec.live.weather.forecast.weather.radar.FeatureFlags;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.Currently;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.service.ServiceLockScreen;
import com.mibetec.live.weather.forecast.weather.radar.util.AlarmScheduler;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.NotificationChecker;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemClickListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnViewToggleListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.hourly.HourlyWeatherListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.touch.ItemTouchListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.listener.radar.RadarListener;
import com.mibetec.live.weather.forecast.weather.radar.weather.customview.UnlockBar;
import com.mibetec.live.weather.forecast.weather.radar.weather.indicator.PageIndicator;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Serves as both the pager adapter and the listener for hourly items, touches, radar and unit or
 * clock notifications. It also opens the settings dialog from the banner page.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements OnItemClickListener, HourlyWeatherListener, ItemTouchListener, RadarListener {
    /**
     * Holds the Service passed to the constructor. It is used for inflating, preferences,
     * broadcasts and dialogs, so there is no Activity or window token here.
     */
    private Context context;

    /**
     * Location offset in milliseconds, passed to the hourly adapters and to the sunrise and sunset
     * formatting. It stays 0 when weather is null or the offset string does not parse.
     */
    private int timeOffset = 0;
    private OnViewToggleListener listener;
    private WeatherEntity weather;
    /**
     * Set only by bindBanner. They stay null until the banner page is bound, and updateTimeText
     * does nothing while either one is null.
     */
    private TextView timeText, amPmText;
    private PreferenceHelper preferences = new PreferenceHelper();
    private LockScreenCallback callback;
    private PageIndicator pageIndicator;
    private String locationName;
    private NotificationChecker settingsChecker;
    private ViewPager viewPager;

    /**
     * Registration order matters only in one way: the timeTickReceiver field initializer has
     * already run before this body, so the receiver passed to registerReceiver is non-null. Each
     * notifier registration here is undone in destroyItem.
     */
    public LockScreenPagerAdapter(Service service, WeatherEntity weather,String locationName, OnViewToggleListener listener, LockScreenCallback callback, PageIndicator pageIndicator, NotificationChecker settingsChecker, ViewPager viewPager) {
        context = service;

        this.weather = weather;
        this.listener = listener;
        this.callback = callback;
        this.pageIndicator = pageIndicator;
        this.locationName = locationName;
        WeatherConstants.temperatureUnitNotifier.addListener(this);
        WeatherConstants.windSpeedUnitNotifier.addListener(this);
        WeatherConstants.clockNotifier.addListener(this);
        this.settingsChecker = settingsChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK arrives once a minute and can only reach receivers registered in code
        // like this. It keeps the banner clock current.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (FeatureFlags.enabled) {
        }
        if (weather != null) {
            try {
                // offset is given in hours, converted to milliseconds
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Balances the registerReceiver call in the constructor. The catch absorbs the exception
     * Android throws if the receiver was already unregistered, so calling this twice does not
     * crash.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // Fixed at two pages: position 0 is the banner and position 1 is the details page.
        // instantiateItem handles only these two.
        return 2;
    }

    /**
     * This and the next three notifier callbacks are empty. Bound pages keep the units and texts
     * they had at bind time, and only the clock is refreshed, through updateTimeText.
     */
    @Override
    public void onUnitsChanged() {

    }

    @Override
    public void refreshWind() {

    }

    @Override
    public void updateSunTimes() {

    }

    @Override
    public void updateDateText() {

    }

    @Override
    public void onItemClick(View view, int position) {
        // Sets the disallow-intercept flag on the pager and its ancestors for the rest of the
        // current gesture. This stops the pager from taking a horizontal swipe that began on a
        // list item; the flag is cleared on the next ACTION_DOWN.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This placeholder is replaced for positions 0 and 1. Any other position would return a
        // plain View that was never added to the container.
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each page gets its own holder, so the banner's holder leaves the detail fields null and
        // the reverse. The settings dialog is cached per holder.
        LockScreenViews views = new LockScreenViews();
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);

                assert view != null;
                // The view is added before binding and then returned as the page key.
                // isViewFromObject matches it by identity.
                container.addView(view, 0);
                bindBanner(view, views);
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;
                container.addView(view, 1);
                bindDetails(view, views);
                break;
        }
        return view;
    }

    /**
     * Fills the details page, or leaves the inflated layout unbound when weather is null. It needs
     * at least one daily entry, and getMoonPhase() must return a numeric string. Unlike
     * bindBanner, there is no try/catch here, so a parse or index failure propagates out of
     * instantiateItem.
     */
    private void bindDetails(View view, final LockScreenViews views) {

        if (weather != null) {
            int iconId = WeatherUtils.getIconResource(weather.getCurrently().getIcon());

            // The check is a case-sensitive substring test on the untranslated summary. Any
            // summary containing "Humid" swaps in the humidity drawable for both icons on this
            // page.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            // Both flags are stored as the strings "true" or "false". Any other value, including a
            // missing one, parses as false, which means Celsius and 24-hour time.
            boolean fahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.context));
            boolean use12Hour = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", this.context));


            views.topAdContainer = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdContainer = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            views.temperatureText = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            views.tempTypeDetailText = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            views.tempMaxDetailText = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            views.tempMinDetailText = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            views.windDirectionText = (TextView) view.findViewById(R.id.tv_wind_details);
            views.windSpeedDetailText = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            views.summaryDetailText = (TextView) view.findViewById(R.id.tv_summary_details);
            views.precipIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayRecycler = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            views.hourRecycler = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            views.locationText = (TextView) view.findViewById(R.id.tv_name_lock);
            views.humidityText = (TextView) view.findViewById(R.id.tvHumidity);
            views.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitation);
            views.apparentTempText = (TextView) view.findViewById(R.id.tvWillHome);
            views.sunriseText = (TextView) view.findViewById(R.id.tvSunrise);
            views.dewPoint = (TextView) view.findViewById(R.id.tvDewPoint);
            views.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCover);
            views.pressureText = (TextView) view.findViewById(R.id.tvPressure);
            views.sunsetText = (TextView) view.findViewById(R.id.tvSunset);
            views.rainChanceText = (TextView) view.findViewById(R.id.tv_chance_of_rain);
            views.uvIndexText = (TextView) view.findViewById(R.id.tv_uv_index);
            views.moonPhaseText = (TextView) view.findViewById(R.id.tv_moon_phases);
            views.moonPhaseIcon = (ImageView) view.findViewById(R.id.iv_moon_phases);
            views.weatherIcon = (ImageView) view.findViewById(R.id.ivWeatherHome);
            views.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            views.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

            Currently currently = weather.getCurrently();
            ArrayList<DataDay> day = weather.getDaily().getData();
            ArrayList<DataHour> hour = weather.getHourly().getData();
            DataDay dataDay = weather.getDaily().getData().get(0);
            String timezone = weather.getTimezone();

            views.locationText.setText(locationName);
            views.locationText.setSelected(true);
          

            // Share and rate only report the tap to the OnViewToggleListener with true; the work
            // happens in the listener.
            views.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewToggled(v, true);
                }
            });

            views.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewToggled(v, true);
                }
            });


            // Cloud cover and humidity are fractions scaled to percent, for example 0.43 becomes
            // "43 %".
            views.cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + " %");

            views.precipIcon.setImageResource(iconId);

            views.weatherIcon.setImageResource(iconId);

            views.humidityText.setText(Math.round(currently.getHumidity() * 100.0) + " %");

            views.pressureText.setText(Math.round(currently.getPressure()) + " " + this.context.getString(R.string.unit_mbar));

            views.dewPoint.setText(String.valueOf(Math.round(currently.getDewPoint())));

            views.summaryDetailText.setText(WeatherUtils.translateSummary(currently.getSummary(), this.context));
            views.windDirectionText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), this.context));

            views.uvIndexText.setText(WeatherUtils.formatUvIndex(this.context, currently.getUvIndex()));

            views.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), this.context));

            views.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // Builds text such as "(type) 50%" when there is precipitation. Without precipitation,
            // " 50%" is trimmed to "50%". A null probability is treated as "0", and an unparseable
            // one appends " 0", giving "0%".
            StringBuilder precip = new StringBuilder();
            if (!WeatherUtils.isNoPrecipitation(this.context, currently.getPrecipType())) {
                precip.append("(").append(WeatherUtils.getPrecipTypeName(this.context, currently.getPrecipType())).append(")");
            }
            try {
                // Example: "0.5" parses to 0.5f, which times 100 gives 50 after the int cast
                // truncates any fraction.
                precip.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precip.append(" 0");
            }
            precip.append("%");
            views.rainChanceText.setText(precip.toString().trim());
            if (!use12Hour) {
                // Sunrise and sunset are epoch seconds. Multiplying by 1000L keeps the millisecond
                // value in long range, and timeOffset shifts it to the location's local time.
                views.sunriseText.setText(DateFormatter.formatDate(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                views.sunsetText.setText(DateFormatter.formatDate(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                views.sunriseText.setText(DateFormatter.formatDate(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                views.sunsetText.setText(DateFormatter.formatDate(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            // Shows at least one integer digit and up to six decimals with trailing zeros dropped.
            // For example, 0.25 becomes "0.25" and 3.0 becomes "3".
            DecimalFormat df = new DecimalFormat("#0.######");
            views.windSpeedDetailText.setText(WeatherUtils.formatWindSpeed(this.context, currently.getWindSpeed()));

            // Mm is also the default when no unit is saved. In that case the stored intensity goes
            // through WeatherUtils.inchToMm before formatting; otherwise it is shown as stored
            // with the inch label.
            if (SharedPreference.getString(this.context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                views.precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + this.context.getString(R.string.unit_mm)));
            } else {
                views.precipitationText.setText(df.format(currently.getPrecipIntensity()) + " " + this.context.getString(R.string.unit_in));
            }

            // Model temperatures are treated as Fahrenheit. They are shown rounded as-is here, and
            // converted with fahrenheitToCelsius before rounding in the Celsius branch.
            if (fahrenheit) {
                views.apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
                views.tempTypeDetailText.setText("f");
                views.temperatureText.setText(Math.round(currently.getTemperature()) + "");

                views.tempMinDetailText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                views.tempMaxDetailText.setText(Math.round(dataDay.getTemperatureMax()) + "");
            } else {
                views.apparentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                views.tempTypeDetailText.setText("c");
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    views.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }

                views.tempMinDetailText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                views.tempMaxDetailText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
            }

            // The hourly adapter gets the same timeOffset and format flags as this page and this
            // adapter as its listener. The daily adapter instead receives the timezone string.
            HourlyAdapter hourlyAdapter = new HourlyAdapter(context, hour, timeOffset, fahrenheit, use12Hour, null, this);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.hourRecycler.setLayoutManager(horizontalLayoutManager);
            views.hourRecycler.setItemAnimator(new DefaultItemAnimator());
            views.hourRecycler.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();

            DailyForecastAdapter dailyAdapter = new DailyForecastAdapter(context, day, timezone, fahrenheit, null, null);
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayRecycler.setLayoutManager(verticalLayoutManager);

            views.dayRecycler.setItemAnimator(new DefaultItemAnimator());
            // With nested scrolling off, the daily list scrolls together with its enclosing scroll
            // container instead of by itself.
            views.dayRecycler.setNestedScrollingEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // 600 is a pixel value and applies only on API 23 and above.
                views.dayRecycler.setMinimumHeight(600);

            }
            views.dayRecycler.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
            // Tells the page indicator the user is active, then passes the event to the recycler's
            // own onTouchEvent and returns its result. Returning true from a touch listener stops
            // the framework from calling onTouchEvent again, so each event is handled once.
            views.hourRecycler.setOnTouchListener((v, event) -> {
                if (pageIndicator != null) {
                    pageIndicator.onUserInteraction();
                }
                return views.hourRecycler.onTouchEvent(event);
            });

        }
    }

    /**
     * Fills the banner page. The whole body is wrapped in a catch that only logs, so a failure
     * partway through leaves the remaining views at their layout defaults. Listeners are attached
     * before the null check on weather, so unlock and settings still work without data.
     */
    private void bindBanner(View view, final LockScreenViews views) {
        try {
            boolean fahrenheit = Boolean.parseBoolean(this.preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.context));
            boolean use12Hour = Boolean.parseBoolean(this.preferences.getStringKey("KEY_FORMAT_TIME_12H", this.context));
            views.summaryText = (TextView) view.findViewById(R.id.tv_summary_lock);
            views.tempTypeText = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            views.timeHourText = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            views.timeTypeText = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            views.timeDayText = (TextView) view.findViewById(R.id.tv_time_day_lock);
            views.tempText = (TextView) view.findViewById(R.id.tv_temperature_lock);
            views.tempMaxText = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            views.tempMinText = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = (TextView) view.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            views.bannerHourRecycler = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            views.settingsIcon = (ImageView) view.findViewById(R.id.iv_setting_lock);
            views.cameraIcon = (ImageView) view.findViewById(R.id.iv_camera_lock);
            views.addressText = (TextView) view.findViewById(R.id.tv_address_lock);

            views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);

            // Stored in adapter fields so timeTickReceiver can reach them. If the banner is bound
            // again, the newest views replace the old ones.
            timeText = views.timeHourText;
            amPmText = views.timeTypeText;

            // The bar is reset before the unlock listener is attached, so each newly bound banner
            // starts in the locked position.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (pageIndicator != null) {
                        pageIndicator.unlock();
                    }
                }
            });

            // Returning false leaves the event unconsumed, so UnlockBar still runs its own drag
            // handling after the indicator is notified.
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    pageIndicator.onUnlockBarTouched();
                    return false;
                }
            });

            // Reports the tap first, then opens the dialog using this page's holder, so the cached
            // dialog is reused on later taps.
            views.settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewToggled(v, true);
                    showSettingsDialog(views, v);
                }
            });

            views.cameraIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewToggled(v, true);
                }
            });

            if (weather != null) {
                Currently currently = weather.getCurrently();
                // Requires at least one daily entry. If it is missing, the exception is caught
                // below and the rest of the banner stays unfilled.
                DataDay dataDay = weather.getDaily().getData().get(0);

                int iconId = WeatherUtils.getIconResource(currently.getIcon());

                if (currently.getSummary().contains("Humid")) {
                    iconId = R.drawable.humidity;
                }

                views.unlockBar.setContentDescription("Gif");

                views.addressText.setText(locationName);
                // The date here and the clock in updateTimeText() use the device's current time and
                // zone, not timeOffset. They can differ from the forecast location's local time.
                views.timeDayText.setText(WeatherUtils.formatDayDate(this.context, System.currentTimeMillis()));

                views.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), this.context));
                views.thumbnailIcon.setImageResource(iconId);
                // Fills the clock right away instead of waiting up to a minute for the first time
                // tick.
                updateTimeText();

                views.windSpeedText.setText(WeatherUtils.formatWindSpeed(this.context, currently.getWindSpeed()));

                if (fahrenheit) {
                    views.tempText.setText(Math.round(currently.getTemperature()) + "");
                    views.tempMinText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                    views.tempMaxText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                    views.tempTypeText.setText("f");
                } else {
                    views.tempTypeText.setText("c");
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        views.tempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        views.tempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    views.tempMinText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                    views.tempMaxText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                }

                // Uses the same hourly data and offset as the details page, but this strip gets no
                // touch forwarding to the page indicator.
                ArrayList<DataHour> weatherData = weather.getHourly().getData();
                HourlyAdapter hourlyAdapter = new HourlyAdapter(context, weatherData, timeOffset, fahrenheit, use12Hour, null, this);
                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.bannerHourRecycler.setLayoutManager(horizontalLayoutManager);
                views.bannerHourRecycler.setItemAnimator(new DefaultItemAnimator());

                views.bannerHourRecycler.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Creates the dialog once per holder and then reuses it. On every show, the toggles are
     * re-read from preferences, so edits that were cancelled are discarded. Settings are applied
     * only when Done is tapped; dismissing the dialog any other way saves nothing.
     */
    private void showSettingsDialog(LockScreenViews views, View v) {
        if (views.settingsDialog == null) {
            views.settingsDialog = new Dialog(this.context);
            views.settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_rename, null);

            // This must come before setContentView(). The window rejects feature requests once
            // content has been added.
            views.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The context is a Service, which has no activity window token, so the dialog needs an
            // explicit window type to be shown.
            views.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // From here on the window has content, so no further feature requests can be made on
            // it.
            views.settingsDialog.setContentView(dialogView);
            views.settingsDialog.setCancelable(true);
            WeatherUtils.resizeDialogView(this.context, dialogView, 90, -1);
        }
        // Looked up after setContentView, because the dialog only finds views in its own content.
        ToggleButton togLock = (ToggleButton) views.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton togNotification = (ToggleButton) views.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView txtDone = (TextView) views.settingsDialog.findViewById(R.id.tvDoneLock);

        // The notification key is stored as a string and the lock key as a boolean. The reads here
        // match the writes in the Done handler.
        togNotification.setChecked(Boolean.parseBoolean(this.preferences.getStringKey("KEY_NOTIFICATION", this.context)));
        togLock.setChecked(this.preferences.getBooleanSPR("KEY_LOCK_SCREEN", this.context));

        // When the checker reports notifications as disabled, the toggle still shows the saved
        // state but cannot be tapped.
        if (settingsChecker.isNotificationEnabled()) {
            togNotification.setClickable(true);
        } else {
            togNotification.setClickable(false);
        }

        // Order: notify the listener with false, close the dialog, broadcast the unlock action,
        // then apply the settings. Notification changes are saved only while notifications are
        // enabled; otherwise a toast is shown and the saved value stays unchanged.
        txtDone.setOnClickListener(view -> {
            listener.onViewToggled(view, false);
            views.settingsDialog.dismiss();
            sendUnlockBroadcast();
            if (settingsChecker.isNotificationEnabled()) {
                if (togNotification.isChecked()) {
                    AlarmScheduler.scheduleDailyAlarms(this.context);
                    this.preferences.saveStringSPR("KEY_NOTIFICATION", "true", this.context);
                } else {
                    AlarmScheduler.cancelDailyAlarms(this.context);
                    this.preferences.saveStringSPR("KEY_NOTIFICATION", "false", this.context);
                }
            } else {
                Toast.makeText(this.context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            // Only turning the lock screen off does anything here: it saves false, stops
            // ServiceLockScreen and unlocks the indicator. Leaving the toggle on writes nothing.
            if (!togLock.isChecked()) {
                this.preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, this.context);
                stopLockService();
                pageIndicator.unlock();
            }
        });

        views.settingsDialog.show();
    }

    private void stopLockService() {
        this.context.stopService(new Intent(this.context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // An implicit broadcast with a custom action string. Only receivers registered for exactly
        // this action get it.
        this.context.sendBroadcast(new Intent("com.forecast.dailyforecast.unlock"));
    }

    /**
     * Removes the page, then unregisters this adapter from all three notifiers. Registration
     * happens only in the constructor, so after any page is destroyed, these notifiers no longer
     * reach this adapter.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        WeatherConstants.temperatureUnitNotifier.removeListener(this);
        WeatherConstants.windSpeedUnitNotifier.removeListener(this);
        WeatherConstants.clockNotifier.removeListener(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Reads the 12-hour flag on every call, so a changed preference shows up at the next tick. It
     * formats the device's current time in its own zone. Example at 14:05: 24-hour shows "14:05"
     * with an empty suffix, and 12-hour shows "02:05" plus the locale's PM marker.
     */
    @Override
    public void updateTimeText() {
        if (timeText != null && amPmText != null) {
            try {
                boolean use12Hour = Boolean.parseBoolean(this.preferences.getStringKey("KEY_FORMAT_TIME_12H", this.context));
                if (!use12Hour) {

                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    amPmText.setText("");
                } else {
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");

                    timeText.setText(hour);
                    amPmText.setText(ampm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Initialized with the instance, before the constructor body runs, so it is ready when the
     * constructor registers it. Each tick simply calls updateTimeText.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTimeText();
        }
    };

    public interface LockScreenCallback {
    }

    /**
     * A plain view holder for one page. instantiateItem creates one per page, and only the fields
     * of that page's layout are set. settingsDialog lives here so each banner page keeps its own
     * single dialog.
     */
    private class LockScreenViews {
        TextView timeHourText;
        TextView timeTypeText;
        TextView timeDayText;
        TextView summaryText;
        TextView tempTypeText;
        TextView tempText;
        TextView tempMaxText;
        TextView tempMinText;
        TextView windSpeedText;
        ImageView thumbnailIcon;
        RecyclerView bannerHourRecycler;
        ImageView settingsIcon;
        ImageView cameraIcon;
        TextView addressText;
        UnlockBar unlockBar;

        private Dialog settingsDialog;

        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;

        ImageView precipIcon;
        TextView sunriseText;
        TextView sunsetText;
        TextView cloudCoverText;
        TextView rainChanceText;
        TextView uvIndexText;
        TextView humidityText;
        TextView temperatureText;
        TextView tempTypeDetailText;
        TextView tempMaxDetailText;
        TextView tempMinDetailText;
        TextView windDirectionText;
        TextView windSpeedDetailText;
        TextView summaryDetailText;
        TextView locationText;
        TextView precipitationText;
        TextView apparentTempText;
        TextView pressureText;
        TextView moonPhaseText;
        TextView dewPoint;

        ImageView moonPhaseIcon;
        RecyclerView hourRecycler;
        RecyclerView dayRecycler;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
    }
}
