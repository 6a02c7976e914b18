/*
 * Stores the saved places as one JSON list under "KEY_ADDRESS_LIST" through PreferenceHelper. Each
 * change reads the whole list, edits that copy and writes it back. The methods are synchronized on
 * the class so these read-modify-write steps do not interleave within one process.
 */
package com.mibetec.live.weather.forecast.weather.radar.database;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;

import java.util.ArrayList;

/**
 * The places the user saved, in the user's order.
 */
public class Preference {

    public static synchronized ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR("KEY_ADDRESS_LIST",
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Missing or unparsable data gives a new empty list, never null, so callers can modify
        // what they get.
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, "KEY_ADDRESS_LIST", context);
    }

    /**
     * Appended at the end, unless a place with the same formatted address is already saved.
     */
    public static synchronized void addAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        for (Address saved : addresses) {
            // TextUtils.equals counts two nulls as equal, so a second address without a formatted
            // address is also skipped.
            if (TextUtils.equals(saved.getFormatted_address(), address.getFormatted_address())) {
                return;
            }
        }
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    public static synchronized void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        // Walking backwards keeps each removal from skipping the next element, so every duplicate
        // is removed.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(addresses.get(i).getFormatted_address(), formattedAddress)) {
                addresses.remove(i);
            }
        }
        saveAddressList(context, addresses);
    }

    public static synchronized void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        // An out-of-range position writes nothing.
        if (position >= 0 && position < addresses.size()) {
            addresses.remove(position);
            saveAddressList(context, addresses);
        }
    }
}
