/*
 * Loads and shows the hourly weather for one place and one time, either from a local cache or
 * through a WeatherRequester. newInstance packs the place name, time zone, coordinates and time
 * into the arguments. onCreate reads them back and creates the requester, and onCreateView builds
 * the views and calls loadWeather only when a place name was found. loadWeather shows a cached
 * WeatherEntity at once or sends a request; onSuccess parses the reply, shows it through
 * showWeather and saves it to the cache. showWeather works out the offset, fills hourItems and
 * binds a new WeatherListAdapter, hiding the list when there are no hours.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.adapter.WeatherListAdapter;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.WeatherRequester;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class WeatherHourlyFragment extends BaseWeatherFragment {

    private String addressName;

    private String timeZone;

    private Toolbar toolbar;

    private TextView timeView;

    private TextView addressView;

    private ListView hourList;

    /**
     * In milliseconds. It stays 0 until showWeather parses the entity's offset, so the title set
     * in initViews uses a zero offset.
     */
    private int offsetMillis = 0;

    private View rootView;

    // Banners
    private LinearLayout bannerBottom;

    /**
     * Gets a banner only after a load has finished with no hours.
     */
    private LinearLayout bannerEmpty;

    private double latitude;

    private double longitude;

    /**
     * In seconds.
     */
    private long time;

    /**
     * Stays null when the arguments lack "address_name".
     */
    private WeatherRequester requester;

    // Data

    private ArrayList<Object> hourItems = new ArrayList<>();

    /**
     * Optional. It is used only to give the adapter a moon phase.
     */
    private DataDay dayData;

    private WeatherListAdapter adapter;
    private boolean refreshing = false;

    /**
     * Stays true until a cached entity is found, a result is shown or a reply arrives. loadBanners
     * reads it to decide on the empty-state banner.
     */
    private boolean initialLoad = true;

    /**
     * Makes showWeather rewrite the title only for the first entity it shows.
     */
    private boolean titleSet = false;

    private View progressBar;

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setDay(DataDay dayData) {
        // Must be called before showWeather for the moon phase to be applied to the adapter.
        this.dayData = dayData;
    }

    /**
     * time is in seconds; it is multiplied by 1000 before formatting. These keys must match the
     * ones read in onCreate(Bundle).
     */
    public static WeatherHourlyFragment newInstance(String addressNameStr
            , String timeZone
            , double latitude
            , double longitude
            , long time) {
        // Each key must match what onCreate reads. "address_name" is also the key onCreate tests
        // for.
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressNameStr);
        args.putString("address_name", addressNameStr);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        WeatherHourlyFragment fragment = new WeatherHourlyFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without "address_name", requester stays null and onCreateView falls back to super, so
        // loadWeather never runs.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            requester = new WeatherRequester(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadWeather();
            return rootView;
        }
        // With no place name, the fragment falls back to the default, which for Fragment returns
        // null, so no view is created.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        // Runs while initialLoad is still true, so only the bottom banner is attached at this
        // point.
        loadBanners();
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);


        // offsetMillis is still 0 here. For example, time 1,700,000 s becomes 1,700,000,000 ms
        // before formatting.
        timeView.setText(getContext().getString(R.string.title_hourly_weather) + " "
                + DateFormatter.formatDate(time * 1000, offsetMillis, WeatherUtils.getDateFormat(getContext())));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Order: cache, then connectivity, then request. The cache is looked up by place and time. When a
     * request is sent, the progress bar stays visible until onSuccess or onError.
     */
    public void loadWeather() {
        // The key is built from the doubles' string forms; for example, 21.0 and 105.8 give
        // "21.0,105.8". onSuccess builds the same string, so the save and the lookup match.
        String addressKey = latitude + "," + longitude;
        WeatherEntity weatherEntity = ApplicationModules.getInstants()
                .getHourlyWeatherData(getContext(), addressKey, time);
        if (weatherEntity != null) {
            initialLoad = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else if (!UtilsLib.isNetworkConnect(getContext())) {
            // When offline with no cache, the user gets a toast and the progress bar is hidden.
            // initialLoad stays true and nothing is shown.
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        } else {
            // requester is non-null here, because loadWeather is reached only when onCreate's
            // argument branch has run.
            requester.requestWeatherHourly(latitude, longitude, time);
        }
    }

    public void loadBanners() {
        AdHelper.attachBanner(bannerBottom, WeatherConstants.adBanner);
        // The empty-state banner is added only after a load has completed and produced no hours.
        if (!initialLoad && hourItems.isEmpty()) {
            AdHelper.attachBanner(bannerEmpty, WeatherConstants.adBanner);
        }
    }

    private void setHours(List<DataHour> hours) {
        // A null list keeps the previous hours.
        if (hours != null) {
            hourItems.clear();
            hourItems.addAll(hours);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        // Cleared even when the entity is null, so loadBanners treats the load as finished.
        initialLoad = false;
        if (weatherEntity != null) {

            try {
                // The offset is given in hours.
                float offset = Float.parseFloat(weatherEntity.getOffset());
                // For example, "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms and "-7" gives
                // -25,200,000. The int cast truncates any fraction of a millisecond toward zero.
                offsetMillis = (int) (offset * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // Keep the previous offset.
            }
            if (!titleSet) {
                // This formatDate overload takes the context instead of a date format. The title
                // is redone once, now with the parsed offset.
                timeView.setText(getContext().getString(R.string.title_hourly_weather) + " "
                        + DateFormatter.formatDate(time * 1000, offsetMillis, getContext()));
                titleSet = true;
            }
            // getHourly() must be non-null, or this line throws.
            setHours(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();
            // The day list is null here, unlike in HourlyListFragment. The time zone comes from
            // the entity rather than the arguments.
            adapter = new WeatherListAdapter(getActivity()
                    , hourItems
                    , null
                    , weatherEntity.getTimezone()
                    , offsetMillis
                    , WeatherConstants.hourFragmentTag
                    , isFahrenheit()
                    , is12HourFormat());

            if (dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }
            hourList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (hourItems.size() == 0) {
                hourList.setVisibility(View.GONE);
                activity.showBackgroundOnly(R.drawable.bg_search_location);
                // Now that initialLoad is false, this attaches the empty-state banner. It also
                // calls attachBanner on bannerBottom a second time.
                loadBanners();
            } else {
                hourList.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onSuccess(RequestTag key, String result, String cacheKey) {
        super.onSuccess(key, result, cacheKey);
        // Hidden for every tag, before the tag is checked.
        progressBar.setVisibility(View.GONE);
        initialLoad = false;
        if (key.equals(RequestTag.WEATHER_REQUEST_HOURLY)) {
            requester.setLoading(false);
            // If parsing gives null, nothing is shown or cached.
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(result);
            if (weatherEntity != null) {
                try {
                    // An entity without a currently block is neither shown nor cached.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String addressKey = latitude + "," + longitude;
                        if (refreshing) {
                        }
                        // Cached under the place and the time (cacheKey) the requester passed back.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), addressKey, cacheKey, weatherEntity);
                    }
                } catch (Exception e) {
                    // Any exception from showing or saving is logged and swallowed; the progress
                    // bar is already hidden by then.
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestTag key, int errorCode, String message) {
        super.onError(key, errorCode, message);
        // Only the progress bar changes, so the list keeps whatever it showed before.
        progressBar.setVisibility(View.GONE);
    }

}
