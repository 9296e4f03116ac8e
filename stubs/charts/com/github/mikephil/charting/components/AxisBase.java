// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): components.AxisBase.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * What an axis shows: its range (from the data unless set), how many labels, grid lines, and how
 * values become labels.
 */
public abstract class AxisBase extends ComponentBase {
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean drawGridLines = true;
    private IAxisValueFormatter valueFormatter;

    /**
     * Stays 0 until setAxisMinimum is called, here and for the maximum, unlike MPAndroidChart,
     * which takes both from the data when none is set.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return customMinimum;
    }

    public boolean isAxisMaxCustom() {
        return customMaximum;
    }

    /** The number of labels, between 2 and 25; when force is true they are spread evenly over the whole range. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public IAxisValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new IAxisValueFormatter() {
                // Gives at most one decimal, unlike MPAndroidChart's default formatter, which
                // picks its decimals from the axis' range.
                private final DecimalFormat format = new DecimalFormat("#,##0.#");

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return format.format(value);
                }
            };
        }
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return getValueFormatter().getFormattedValue(value, this);
    }
}
