package com.mibetec.live.weather.forecast.weather.radar.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the daily weather-news card when the screen comes on and the card is due. The card marks
 * itself as shown.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && WeatherNewsHelper.isWeatherNewsDue(context)) {
            Intent news = new Intent(context, DailyNewsDIalogActivity.class);
            news.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(news);
        }
    }
}
