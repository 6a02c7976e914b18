/*
 * Holds one guide step's icon resource, text and background resource, and lets it travel through a
 * Parcel. The write order iconRes, text, backgroundRes matches the read order in CREATOR, which
 * feeds the three-argument constructor in exactly that order, so changing one side means changing
 * the other.
 */
package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Public mutable holder. The constructor takes text before backgroundRes.
 */
public class GuideStep implements Parcelable {
    public int iconRes;
    public int backgroundRes;
    public String text;

    public GuideStep(int iconRes, String text, int backgroundRes) {
        this.iconRes = iconRes;
        this.backgroundRes = backgroundRes;
        this.text = text;
    }

    /**
     * The two-argument form leaves backgroundRes at 0, which is never a valid Android resource id.
     */
    public GuideStep(String text, int iconRes) {
        this(iconRes, text, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconRes);
        dest.writeString(text);
        dest.writeInt(backgroundRes);
    }

    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel in) {
            return new GuideStep(in.readInt(), in.readString(), in.readInt());
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
}
