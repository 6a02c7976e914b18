// Stand-in for MPAndroidChart's XAxis (a renderer, not served here).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
