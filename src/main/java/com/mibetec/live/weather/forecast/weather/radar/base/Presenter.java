package com.mibetec.live.weather.forecast.weather.radar.base;

public abstract class Presenter<V extends MvpView> {
    private V view;

    /**
     * Set or attach the view to this presenter
     */
    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Detach the view from this presenter
     */
    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}
