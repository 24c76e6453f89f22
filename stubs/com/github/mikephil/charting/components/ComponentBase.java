/*
 * Stand-in for a class of the chart view library the app draws its elevation charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.components;

/** What the chart's parts (axes, legend, description) share: shown or not, and their text colour. */
public class ComponentBase {

    private boolean enabled = true;
    private int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
