package com.mibetec.live.weather.forecast.weather.radar.models;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;

public class LocationPrefereceHelper {

    /**
     * Lưu vị trí gần nhất vào SPR
     */
    public void setLocationPosition(int position,Context context){
        // The setter and getter share the "POSITION" key, so renaming it in one breaks the other.
        PreferenceHelper.saveIntSPR("POSITION",position,context);
    }

    /**
     * Trả về vị trí lấy địa điểm gần nhất trong SPR
     */
    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION",context);
    }

}
