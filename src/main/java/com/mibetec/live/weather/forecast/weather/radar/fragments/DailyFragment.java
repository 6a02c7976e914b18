/*
 * Shows a list of days passed in through the fragment arguments. The place name sits on a toolbar
 * that becomes the activity's action bar, with a banner at the bottom. onCreateView inflates the
 * layout and hands off to initViews, which reads the arguments, copies the days into dayItems and
 * binds a WeatherListAdapter. onUnitsChanged and updateDateText rebuild the adapter from the same
 * dayItems so that new temperature and clock preferences take effect. When there are no days, the
 * list is hidden and the activity shows only a background image.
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

import com.mibetec.live.weather.forecast.weather.radar.FeatureFlags;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.adapter.WeatherListAdapter;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;

import java.util.ArrayList;

/**
 * Daily list built only from the Bundle returned by getArguments(), using "KEY_DAY", "KEY_OFFSET",
 * "KEY_TIMEZONE" and "KEY_ADDRESS_NAME". It makes no network request.
 */
public class DailyFragment extends BaseWeatherFragment {


    private String timeZone;

    private String addressName;

    private Toolbar toolbar;

    private TextView addressView;

    private int offsetMillis = 0;

    private View rootView;

    // Banners
    private LinearLayout bannerBottom;

    // Data

    private ArrayList<Object> dayItems = new ArrayList<>();

    private ListView dayList;

    private WeatherListAdapter adapter;

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Replaced by the "KEY_DAY" argument in initViews. The empty list only exists before that.
     */
    private ArrayList<DataDay> days = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Shared counter in WeatherConstants, raised each time this view is created.
        WeatherConstants.clickCount++;
        initViews();
        return rootView;
    }

    private void updateItems() {
        // addAll needs days to be non-null, so the "KEY_DAY" argument must be present.
        dayItems.clear();
        dayItems.addAll(days);
        if (FeatureFlags.flagThree) {
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        dayList = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadBanners();

        // getArguments() must be non-null. getInt returns 0 when "KEY_OFFSET" is absent, which
        // leaves the offset at zero.
        Bundle bundle = getArguments();
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");

        offsetMillis = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);

        // Must run before the adapter is built, so that the adapter gets the filled dayItems.
        updateItems();
        // The hour list is passed as null. isFahrenheit() and is12HourFormat() are read now, and
        // the adapter keeps those values until it is rebuilt.
        adapter = new WeatherListAdapter(getActivity(), null, dayItems, timeZone, offsetMillis,
                WeatherConstants.dayFragmentTag, isFahrenheit(), is12HourFormat());
        dayList.setAdapter(adapter);
        // With no days, the list is hidden and the activity shows only the search-location
        // background.
        if (dayItems.size() == 0) {
            dayList.setVisibility(View.GONE);
            activity.showBackgroundOnly(R.drawable.bg_search_location);

        } else {
            dayList.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public void loadBanners() {
        AdHelper.attachBanner(bannerBottom, WeatherConstants.adBanner);
    }


    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // A new adapter is built rather than the old one updated, because the unit and clock flags
        // reach it only through the constructor.
        adapter = new WeatherListAdapter(getActivity()
                , null
                , dayItems
                , timeZone
                , offsetMillis
                , WeatherConstants.dayFragmentTag
                , isFahrenheit()
                , is12HourFormat());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateDateText() {
        super.updateDateText();
        adapter = new WeatherListAdapter(getActivity(), null, dayItems, timeZone, offsetMillis,
                WeatherConstants.dayFragmentTag, isFahrenheit(), is12HourFormat());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
