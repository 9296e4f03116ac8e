// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): data.BarData.
package com.github.mikephil.charting.data;

/** Bar data sets; each bar takes this fraction of one x unit. */
public class BarData extends ChartData<BarDataSet> {
    private final float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }
}
