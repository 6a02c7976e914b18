/*
 * Keeps one BaseWeatherFragment, given to its constructor, in a private field.
 */
package com.mibetec.live.weather.forecast.weather.radar.weather.common;

import com.mibetec.live.weather.forecast.weather.radar.fragments.BaseWeatherFragment;

public class FragmentHolder {
    private BaseWeatherFragment fragment;
    public FragmentHolder(BaseWeatherFragment fragment){
        this.fragment = fragment;
    }
}
