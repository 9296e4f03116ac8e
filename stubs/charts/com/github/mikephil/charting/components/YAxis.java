// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): components.YAxis.
package com.github.mikephil.charting.components;

/** A vertical axis, on the left or the right of the chart. */
public class YAxis extends AxisBase {
}
