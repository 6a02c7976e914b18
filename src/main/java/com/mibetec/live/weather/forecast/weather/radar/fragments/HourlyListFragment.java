/*
 * Shows hours passed in the arguments under a fixed hourly title. The first day entry is used only
 * for the moon phase the adapter shows. initViews reads hours and days from the arguments, copies
 * the hours into hourItems and binds a WeatherListAdapter given both lists. When there are no
 * hours, the list is hidden in favour of a background image. onUnitsChanged, updateDateText and
 * updateSunTimes each build a fresh adapter from the stored lists and the current preference
 * flags, and none of them calls setMoonPhase on it.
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
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;

import java.util.ArrayList;

/**
 * Hourly list built only from the Bundle returned by getArguments(). "KEY_HOURLY" supplies the hours.
 * "KEY_DAY" supplies the day list, whose first entry gives the moon phase.
 */
public class HourlyListFragment extends BaseWeatherFragment {


    private String timeZone;

    private String addressName;

    private Toolbar toolbar;

    private TextView addressView;

    private TextView timeView;


    private ListView hourList;

    private int offsetMillis = 0;

    private View rootView;

    // Banners
    private LinearLayout bannerBottom;

    // Data

    private ArrayList<Object> hourItems = new ArrayList<>();

    /**
     * Assigned directly from the "KEY_DAY" argument, instead of being refilled in place like
     * hourItems.
     */
    private ArrayList<Object> dayItems = new ArrayList<>();


    private ArrayList<DataHour> hours = new ArrayList<>();

    private WeatherListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        WeatherConstants.clickCount++;
        initViews();
        return rootView;
    }


    private void updateItems() {
        // When "KEY_HOURLY" is missing, the null check leaves hourItems as it was, which is empty
        // on first use.
        if (hours != null) {
            hourItems.clear();
            hourItems.addAll(hours);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadBanners();

        Bundle bundle = getArguments();
        hours = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        // Unchecked cast; the first element is later cast to DataDay.
        dayItems = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        // Runs right after the hours are read, so the adapter built below gets the filled
        // hourItems.
        updateItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        offsetMillis = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressView.setText(addressName);
        // The title is fixed text with no date, unlike the title WeatherHourlyFragment builds.
        timeView.setText(getContext().getString(R.string.title_hourly_weather));

        adapter = new WeatherListAdapter(getActivity()
                , hourItems, dayItems
                , timeZone, offsetMillis
                , WeatherConstants.hourFragmentTag
                , isFahrenheit()
                , is12HourFormat());
        // Needs at least one day. On an empty list get(0) throws IndexOutOfBoundsException, and
        // the cast needs the first element to be a DataDay.
        DataDay dayData = (DataDay) dayItems.get(0);
        // The moon phase is set after construction and before setAdapter, and only on this first
        // adapter.
        adapter.setMoonPhase(dayData.getMoonPhase());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Checked after the adapter is attached, so an empty list is still bound before it is
        // hidden.
        if (hourItems.size() == 0) {
            hourList.setVisibility(View.GONE);
            activity.showBackgroundOnly(R.drawable.bg_search_location);
        } else {
            hourList.setVisibility(View.VISIBLE);
        }
    }

    public void loadBanners() {
        AdHelper.attachBanner(bannerBottom, WeatherConstants.adBanner);
    }


    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // The new adapter picks up the current isFahrenheit() and is12HourFormat() values.
        adapter = new WeatherListAdapter(getActivity()
                , hourItems, dayItems
                , timeZone, offsetMillis
                , WeatherConstants.hourFragmentTag
                , isFahrenheit()
                , is12HourFormat());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateDateText() {
        super.updateDateText();
        adapter = new WeatherListAdapter(getActivity(), hourItems, dayItems, timeZone, offsetMillis,
                WeatherConstants.hourFragmentTag, isFahrenheit(), is12HourFormat());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Same rebuild as onUnitsChanged and updateDateText, for this callback.
     */
    @Override
    public void updateSunTimes() {
        super.updateSunTimes();
        adapter = new WeatherListAdapter(getActivity(), hourItems, dayItems, timeZone, offsetMillis,
                WeatherConstants.hourFragmentTag, isFahrenheit(), is12HourFormat());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
