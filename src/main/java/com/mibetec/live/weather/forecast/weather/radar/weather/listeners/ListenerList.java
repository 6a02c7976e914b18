package com.mibetec.live.weather.forecast.weather.radar.weather.listeners;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one shared notifier in WeatherConstants. Each listener is kept once, and a
 * listener may remove itself while it is being told.
 */
public class ListenerList<T> {
    protected final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void addListener(T listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }
}
