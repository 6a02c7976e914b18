/*
 * Supplies the cells of an hourly weather collection widget to the launcher through
 * RemoteViewsService. The constructor reads the widget id, the saved location key and the unit and
 * clock preferences. onCreate and onDataSetChanged both call loadHours, which resolves the
 * widget's address, gets weather data for its coordinates from ApplicationModules and copies one
 * page of hourly entries into hourItems; getViewAt then turns each entry into a cell. The page
 * number lives in pageIndex: onDataSetChanged advances it when the widget id is queued in
 * WidgetPreferences.hourlyNextWidgetIds, and loadHours resets it when the location changes or the
 * page runs past the data.
 */
package com.mibetec.live.weather.forecast.weather.radar.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.DataHour;
import com.mibetec.live.weather.forecast.weather.radar.models.weather.WeatherEntity;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormatter;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetController;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves five hourly cells for one widget. The window moves one page of five hours each time this
 * widget's id is found in WidgetPreferences.hourlyNextWidgetIds.
 */
public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Taken from the launching intent, and INVALID_APPWIDGET_ID when the extra is missing; it is
     * the key for every WidgetPreferences lookup and for the page-advance queue.
     */
    private volatile int appWidgetId;
    /**
     * Rebuilt in place by loadHours and read by getViewAt; it holds real hour items, null
     * placeholders that render as dashes, or nothing.
     */
    private volatile List<HourlyForecastItem> hourItems = new ArrayList<>();
    private RemoteViews itemViews;
    private WidgetController locationFinder;
    /**
     * Location key of the last loaded address; loadHours compares it with the key of the newly
     * resolved address and goes back to page 0 when they differ.
     */
    private volatile String locationId = "";
    private volatile String addressName = "";
    /**
     * Offset in milliseconds passed to DateFormatter with each item time; it keeps its previous
     * value if the weather offset text fails to parse.
     */
    private volatile int timeOffsetMillis = 0;
    /**
     * Either "C" or "F", read from preferences in the constructor and again in onDataSetChanged.
     */
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";
    /**
     * Zero-based page of five hours: page n starts at hour index n * 5 before loadHours adjusts
     * it.
     */
    private int pageIndex = 0;

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        locationId = WidgetPreferences.getAddressId(this.context, appWidgetId);
        // A stored string that parses to true selects the 12-hour clock, and any other value
        // selects 24-hour; the Fahrenheit flag below follows the same rule.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",this.context)) ?"12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        locationFinder = new WidgetController();
    }


    @Override
    public void onCreate() {
        loadHours();
    }

    @Override
    public void onDataSetChanged() {
        // Settings are read again on every refresh, so a change of unit or clock format shows up
        // without recreating the factory.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",this.context)) ?"12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        // The id is removed as it is consumed, so one queued request advances exactly one page;
        // loadHours may still wrap the new page back to 0.
        if (WidgetPreferences.hourlyNextWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetPreferences.hourlyNextWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadHours();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always five cells: when hourItems holds fewer entries the extra positions keep the
        // layout's default content, and when it holds six only the first five are shown.
        return 5;
    }

    @Override
    public RemoteViews getLoadingView() {
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, which stays stable because the cell count is fixed.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public RemoteViews getViewAt(int position) {

        // itemViews is rebuilt for every cell, so getLoadingView returns the last cell built,
        // and null before the first call.
        itemViews = new RemoteViews(
                this.context.getPackageName(), R.layout.widget_hourly_item);

        // Large screens get a different cell layout, which replaces the one built just above.
        if (WidgetPreferences.isLargeResolution(this.context)) {
            itemViews = new RemoteViews(
                    this.context.getPackageName(), R.layout.widget_hourly_item_s8);
        }
        // Positions past the end of hourItems skip all binding and only receive the click intent
        // below.
        if (position <= hourItems.size() - 1) {
            HourlyForecastItem item = hourItems.get(position);
            if (item != null) {

                itemViews.setImageViewResource(
                        R.id.iv_summary_item_widget_hourly,
                        WeatherUtils.getIconResource(item.icon));

                // temperatureMax goes through WeatherUtils.fahrenheitToCelsius only for "C". Any other unit
                // shows the stored value rounded.
                if (temperatureUnit.equals("C"))
                    itemViews.setTextViewText(
                            R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(
                                    WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                else
                    itemViews.setTextViewText(
                            R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(item.temperatureMax)));

                // The item's millisecond time is formatted together with timeOffsetMillis, using
                // the 12-hour pattern with AM/PM or the 24-hour pattern.
                if (timeFormat.equals("12h"))
                    itemViews.setTextViewText(
                            R.id.tv_day_item_widget_hourly,
                            DateFormatter.formatDate(item.timeMillis, timeOffsetMillis, "hh:mm a"));
                else
                    itemViews.setTextViewText(
                            R.id.tv_day_item_widget_hourly,
                            DateFormatter.formatDate(item.timeMillis, timeOffsetMillis, "HH:mm"));
            } else {
                // A null entry comes from fillPlaceholders and is drawn as dashes with no icon.
                itemViews.setTextViewText(
                        R.id.tv_day_item_widget_hourly,
                        "--");
                itemViews.setImageViewBitmap(
                        R.id.iv_summary_item_widget_hourly,
                        null);
                itemViews.setTextViewText(
                        R.id.tv_temp_max_item_widget_hourly,
                        "--");
            }

        }

        // The fill-in intent carries this location's name and key, and the launcher merges it into
        // the collection's pending-intent template when the cell is tapped.
        final Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", addressName);
        intent.putExtra("ADDRESS_ID", locationId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);

        return itemViews;
    }

    /**
     * Copies one hourly entry into an item. The entry time is in seconds and becomes milliseconds
     * through a long multiply, and the hour's single temperature fills both temperature and
     * temperatureMax.
     */
    private HourlyForecastItem toHourItem(DataHour dataHour) {
        HourlyForecastItem item = new HourlyForecastItem();
        item.icon = dataHour.getIcon();
        item.timeMillis = dataHour.getTime() * 1000L;
        item.temperature = dataHour.getTemperature();
        item.temperatureMax = dataHour.getTemperature();
        return item;
    }



    /**
     * Rebuilds hourItems for the widget's current address and page, falling back to null
     * placeholders when there is no address or no weather data.
     */
    private void loadHours() {
        final int addressPos = WidgetPreferences.getAddressPosition(context, appWidgetId);
        Address address = locationFinder.resolveAddress(context, addressPos, appWidgetId);
        // hourItems is cleared before loading, so a load that finds nothing never leaves items
        // from an earlier location.
        hourItems.clear();
        List<HourlyForecastItem> newItems = new ArrayList<>();

        if (address == null) {

            fillPlaceholders();

        } else {

            String locId = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );

            if (!locationId.equals(locId)) {
                pageIndex = 0;
            }
            locationId = locId;

            // Weather is looked up by plain "lat,lng" text, while locationId comes from
            // buildLocationKey on the same coordinates.
            String locationPrams = (
                    address.getGeometry().getLocation().getLat()
                            + ","
                            + address.getGeometry().getLocation().getLng());
            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(this.context, locationPrams);

            if (weatherData != null) {
                try {
                    // offset is given in hours
                    timeOffsetMillis = (int) (Float.parseFloat(weatherData.getOffset())*60*60*1000);
                } catch (NumberFormatException ignored){}
                addressName = address.getFormatted_address();

                // With 48 hours, page 0 gives start 0 and end 5; page 10 gives start 50, which is
                // past the list, so paging wraps to page 0.
                int startIndex = pageIndex * 5;
                int endIndex = (pageIndex + 1) * 5;
                // Either test sends paging back to page 0 once the page start is at or past the
                // list size.
                if ((startIndex - 5) >= weatherData.getHourly().getData().size()) {
                    pageIndex = 0;
                    startIndex = pageIndex * 5;
                    endIndex = (pageIndex + 1) * 5;
                } else if ((startIndex) >= weatherData.getHourly().getData().size()) {
                    pageIndex = 0;
                    startIndex = pageIndex * 5;
                    endIndex = (pageIndex + 1) * 5;
                }

                // shift the page back so it ends within the hourly list, but not before its start
                if (endIndex >= weatherData.getHourly().getData().size()) {
                    // With 48 hours and page 9, start 45 and end 50 give 45 - (50 - 47) = 42, so
                    // the cells show hours 42 to 46.
                    startIndex = Math.max(0, startIndex - (endIndex - (weatherData.getHourly().getData().size() - 1)));
                }

                // The loop runs from start to end inclusive but keeps only indices below size - 1;
                // on page 0 with 48 hours it adds indices 0 to 5, six items, of which getCount
                // shows five.
                for (int index = startIndex; index <= endIndex; index++) {
                    if (index < weatherData.getHourly().getData().size() - 1)
                        newItems.add(toHourItem(weatherData.getHourly().getData().get(index)));
                }

            } else {
                fillPlaceholders();
            }
        }

        hourItems.addAll(newItems);
    }

    /**
     * Puts six null entries into hourItems, which getViewAt draws as dashes, and returns paging to
     * page 0 so the next real load starts at the first hour.
     */
    public void fillPlaceholders() {
        pageIndex = 0;

        for (int i = 0; i <= 5; i++) {
            hourItems.add(null);
        }
    }
}
