/*
 * Binds a widget collection to its data: each bind request gets a new DailyWidgetFactory built
 * from this service and its intent.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.mibetec.live.weather.forecast.weather.radar.widgets.transparent.DailyWidgetFactory;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyWidgetFactory(this, intent);
    }
}
