// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): data.LineDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

/** Entries joined by a line, with a dot on each entry unless circles are off. */
public class LineDataSet extends DataSet<Entry> {
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Width in dp. */
    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    /** Whether the area under the line is filled with a light shade of its colour. */
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }
}
