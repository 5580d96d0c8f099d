// Stands in for MPAndroidChart's com.github.mikephil.charting.data.ChartData.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<D> {
    private final List<D> dataSets;

    public ChartData(List<D> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * A bad index throws here; MPAndroidChart returns null.
     */
    public D getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void notifyDataChanged() {
    }

    public void setValueTextSize(float size) {
    }

    public void setValueTextColor(int color) {
    }
}
