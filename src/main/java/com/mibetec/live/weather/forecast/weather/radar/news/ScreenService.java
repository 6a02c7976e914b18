package com.mibetec.live.weather.forecast.weather.radar.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the weather-news screen receiver registered while the feature is on. SCREEN_ON reaches
 * only receivers registered at run time, so a long-lived component has to hold it.
 */
public class ScreenService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        WeatherNewsHelper.registerScreenReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        WeatherNewsHelper.unregisterScreenReceiver(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
