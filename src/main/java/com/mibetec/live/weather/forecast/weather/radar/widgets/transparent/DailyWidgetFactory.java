/*
 * Builds the rows of a widget's daily forecast list from weather cached for the widget's saved
 * address. Each day is turned into a HourlyForecastItem, and its weekday, icon and temperatures
 * are formatted. reloadItems fills the shared items list on onCreate and on every
 * onDataSetChanged, picking a window of days from pageIndex. getViewAt then reads that list by
 * position, and every row it returns carries the address name and id as click extras.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataDay;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;
import com.mibetec.live.weather.forecast.weather.radar.widgets.hourly.HourlyForecastItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Supplies the rows of a widget's daily list from cached weather, five days per page. pageIndex
 * advances when the widget's id is flagged in dailyNextWidgetIds.
 */
public class DailyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Rows read by getViewAt; reloadItems clears and refills this same list in place, and it may
     * hold null entries, which render as dashes.
     */
    private volatile List<HourlyForecastItem> items = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile int widgetId;
    /**
     * Zone used to print each row's weekday; it starts as the device zone and is replaced by the
     * forecast's zone whenever weather is found.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    /**
     * Either "C" or "F"; read from settings here and again on each onDataSetChanged, so a unit
     * change shows after the next data refresh.
     */
    private volatile String temperatureUnit = "C";
    /**
     * Zero-based page of days; onDataSetChanged increments it, and reloadItems resets it to 0 when
     * weather is missing or the page runs past the data.
     */
    private int pageIndex = 0;
    private Context context;
    private WidgetController addressResolver;
    /**
     * Last row built by getViewAt, also handed back as the loading view; null until the first row
     * has been built.
     */
    private RemoteViews itemViews;

    public DailyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra, and the address
        // preference is then looked up under that id.
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPreferences.getAddressId(this.context, widgetId);
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        addressResolver = new WidgetController();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + widgetId);
        reloadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows whatever items holds: with six entries the sixth is never asked for,
        // and with fewer, later positions get a bare row.
        return 5;
    }

    @Override
    public RemoteViews getLoadingView() {
        return itemViews;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A new RemoteViews on every call, so nothing set for one position carries into the next.
        itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        // Positions past the end of the list skip every setter and return the layout's own
        // defaults with only the click extras.
        if (position <= items.size() - 1) {
            HourlyForecastItem item = items.get(position);
            if (item != null) {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatDayInZone(item.time, timeZoneId, "EEE"));
                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getIconResource(item.icon));
                // Stored temperatures go through fahrenheitToCelsius for "C" and are only rounded
                // for "F".
                if (temperatureUnit.equals("C")) {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.tempMax))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.tempMin))));
                } else {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round((item.tempMax))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round((item.tempMin))));
                }
            } else {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // These extras are merged into the list's pending intent template for any row, including
        // empty ones.
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private HourlyForecastItem toHourlyItem(DataDay item) {
        final HourlyForecastItem widgetItem = new HourlyForecastItem();
        widgetItem.icon = item.getIcon();
        // The long literal makes the product computed in long arithmetic; formatDayInZone receives
        // the scaled value.
        widgetItem.time = item.getTime() * 1000L;
        widgetItem.tempMin = item.getTemperatureMin();
        widgetItem.tempMax = item.getTemperatureMax();
        return widgetItem;
    }

    private void reloadItems() {
        int addressPosition = WidgetPreferences.getAddressPosition(context, widgetId);
        final Address address = addressResolver.resolveAddress(context, addressPosition, widgetId);
        // The cache key is latitude and longitude joined by a comma; no weather is looked up when
        // the address does not resolve.
        final WeatherEntity weather = address == null ? null : ApplicationModules.getInstants().getWeatherData(context,
                address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng());
        items.clear();
        List<HourlyForecastItem> dailyItems = new ArrayList<>();
        // Six placeholder nulls (i runs 0 through 5), so the five visible rows show dashes.
        if (weather == null || address == null) {
            pageIndex = 0;
            for (int i = 0; i <= 5; i++) {
                dailyItems.add(null);
            }
        } else {
            timeZoneId = weather.getTimezone();
            addressName = address.getFormatted_address();
            // Pages of five days; go back to the first page once past the end
            if ((pageIndex - 1) * 5 >= weather.getDaily().getData().size() || pageIndex * 5 >= weather.getDaily().getData().size()) {
                // With 8 daily entries, pageIndex 2 gives 2 * 5 = 10 >= 8 and drops back to page
                // 0, while page 1 (5 < 8) stays.
                pageIndex = 0;
            }
            // With 8 daily entries, page 1 gives start 5 and end 10. Since 10 >= 8, start moves
            // back by 10 - 7 = 3 to 2, and indices 2..6 are added. It moves back no further than 0.
            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;
            if (end >= weather.getDaily().getData().size()) {
                start = Math.max(0, start - (end - (weather.getDaily().getData().size() - 1)));
            }

            // The loop includes end but skips the last data entry (i must be below size - 1); on
            // page 0 with 8 entries it adds indices 0 through 5, six items.
            for (int i = start; i <= end; i++) {
                if (i < weather.getDaily().getData().size() - 1) {
                    dailyItems.add(toHourlyItem(weather.getDaily().getData().get(i)));
                }
            }
        }
        // addAll after clear keeps the same list object that getViewAt reads.
        items.addAll(dailyItems);
    }

    @Override
    public void onDataSetChanged() {
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // The id is matched as a string and removed, so each flag advances the page once before
        // this reload.
        if (WidgetPreferences.dailyNextWidgetIds.contains(String.valueOf(widgetId))) {
            WidgetPreferences.dailyNextWidgetIds.remove(String.valueOf(widgetId));
            pageIndex++;
        }
        reloadItems();
    }
}
