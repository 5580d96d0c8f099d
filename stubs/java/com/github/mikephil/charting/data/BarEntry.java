// Stands in for MPAndroidChart's com.github.mikephil.charting.data.BarEntry.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }

    /**
     * The icon is dropped, unlike MPAndroidChart's.
     */
    public BarEntry(float x, float y, Drawable icon) {
        super(x, y);
    }
}
