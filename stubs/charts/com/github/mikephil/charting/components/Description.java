// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): components.Description.
package com.github.mikephil.charting.components;

/** A text drawn in the bottom-right corner of the chart while enabled. */
public class Description extends ComponentBase {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
