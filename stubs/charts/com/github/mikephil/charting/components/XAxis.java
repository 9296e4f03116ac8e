// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): components.XAxis.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels sit above or below the chart. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
