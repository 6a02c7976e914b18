/*
 * Hands each RemoteViews collection request a new DailyWidgetFactory, built with this service as
 * its context and the request's intent.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return (new DailyWidgetFactory(this, intent));

    }

}
