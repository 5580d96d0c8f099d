// Stands in for MPAndroidChart's com.github.mikephil.charting.data.DataSet.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<E extends Entry> {
    private List<E> values;
    private final String label;

    public DataSet(List<E> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<E> getValues() {
        return values;
    }

    /**
     * Only swaps the list; MPAndroidChart also recomputes min and max.
     */
    public void setValues(List<E> values) {
        this.values = values;
    }

    public String getLabel() {
        return label;
    }
}
