/*
 * Formats chart values as whole numbers, adding a small superscript "ᵒ" mark only on Android 5.0
 * (API 21) and above.
 */
package com.mibetec.live.weather.forecast.weather.radar.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public class ChartValueFormatter implements IValueFormatter {
    private Context context;

    public ChartValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
        StringBuilder builder = new StringBuilder();
        // Math.round rounds halves upward, so 21.6 gives "22", 21.5 gives "22" and -3.5 gives
        // "-3".
        builder.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.append("ᵒ");
        return builder.toString().trim();
    }
}
