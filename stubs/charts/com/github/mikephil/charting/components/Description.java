// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): components.Description.
package com.github.mikephil.charting.components;

/** The chart's description label; this stand-in has no text for it, so it draws nothing. */
public class Description extends ComponentBase {
}
