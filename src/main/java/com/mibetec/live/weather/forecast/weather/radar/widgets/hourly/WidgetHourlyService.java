/*
 * Gives each widget collection bind request a new HourlyWidgetFactory built from this service and
 * the request's intent.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyWidgetFactory(this, intent);
    }
}
