package com.mibetec.live.weather.forecast.weather.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.adapter.AddressSearchAdapter;
import com.mibetec.live.weather.forecast.weather.radar.adapter.LocationAdapter;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.network.NetworkClient;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.network.UrlBuilder;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnItemStateListener;

import java.util.ArrayList;

/**
 * The saved locations: search for a place and add it, delete a saved one, or choose one to show.
 * The result for MainActivity carries "KEY_ADDRESS_LIST_BE_CHANGED" once the saved list has
 * changed and "KEY_FORMATTED_ADDRESS" with the address to show.
 */
public class MyLocationActivity extends BaseActivity implements OnItemStateListener, LocationAdapter.OnAddressChangeListener {
    private ArrayList<Address> addresses;
    private ArrayList<Address> foundAddresses = new ArrayList<>();
    private AddressSearchAdapter searchAdapter;
    private ListView searchList;
    private Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        // The adapter deletes by position in the stored list, so it gets exactly that list.
        addresses = Preference.getAddressList(this);
        RecyclerView savedList = findViewById(R.id.rv_my_location);
        savedList.setLayoutManager(new LinearLayoutManager(this));
        savedList.setAdapter(new LocationAdapter(this, addresses, false, this, this));
        searchList = findViewById(R.id.lv_search_location);
        searchAdapter = new AddressSearchAdapter(this, foundAddresses, this);
        searchList.setAdapter(searchAdapter);
        EditText searchText = findViewById(R.id.et_search_location);
        searchText.setOnEditorActionListener((view, actionId, event) -> {
            new NetworkClient().requestWithCallbacks(UrlBuilder.buildAddressGeocodeUrl(view.getText().toString()),
                    "SEARCH_ADDRESS", true, this, RequestTag.LOCATION_REQUEST);
            return true;
        });
    }

    /**
     * The geocoder's results have the fields of Address: formatted_address and
     * geometry.location.lat/lng.
     */
    @Override
    public void onSuccess(RequestTag tag, String response, String extra) {
        foundAddresses.clear();
        try {
            foundAddresses.addAll(new Gson().<ArrayList<Address>>fromJson(
                    JsonParser.parseString(response).getAsJsonObject().get("results"),
                    new TypeToken<ArrayList<Address>>() {
                    }.getType()));
        } catch (Exception e) {
            // a reply that is no geocoder answer finds nothing
        }
        if (foundAddresses.isEmpty()) {
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
        }
        searchList.setVisibility(View.VISIBLE);
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(RequestTag tag, int error, String message) {
        Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * A found place is saved and shown; a saved one is shown.
     */
    @Override
    public void onItemChecked(View view, int position, boolean value) {
        Address address;
        if (view.getId() == R.id.ll_item_search) {
            address = foundAddresses.get(position);
            Preference.addAddress(this, address);
            onAddressChanged();
        } else {
            address = addresses.get(position);
        }
        result.putExtra("KEY_FORMATTED_ADDRESS", address.getFormatted_address());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onAddressChanged() {
        result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(RESULT_OK, result);
    }
}
