// Stand-in for MPAndroidChart's ViewPortHandler (a renderer, not served here): no view port is kept.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
