/*
 * Abstract RecyclerView holder whose setPosition stores the new position and then calls the
 * subclass's onPositionChanged hook, so the hook always runs after the value is stored.
 */
package com.mibetec.live.weather.forecast.weather.radar.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        onPositionChanged();
    }

    protected abstract void onPositionChanged();
}
