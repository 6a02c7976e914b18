// Stand-in for MPAndroidChart's ILineDataSet (a renderer, not served here).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
