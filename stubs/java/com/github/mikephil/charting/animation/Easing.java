// Stands in for MPAndroidChart's com.github.mikephil.charting.animation.Easing.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { Linear, EaseInOutCubic }
}
