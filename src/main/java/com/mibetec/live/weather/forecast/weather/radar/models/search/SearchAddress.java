/*
 * Serializable search response: a result list that is null until set, and a key string.
 */
package com.mibetec.live.weather.forecast.weather.radar.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable{
    public List<SearchAddressEntity> results = null;
    public String key = "";

}
