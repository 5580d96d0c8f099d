// Stands in for MPAndroidChart's com.github.mikephil.charting.components.ComponentBase.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    /**
     * Only the enabled flag, true by default as in MPAndroidChart, is kept. The library's
     * ComponentBase also holds offsets, typeface, text size and text color.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
