/*
 * Stand-in for a class of the chart view library the app draws its elevation charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.components;

/** A y axis of the chart (left or right). */
public class YAxis extends AxisBase {

    /** The axis a data set's values are drawn against. */
    public enum AxisDependency { LEFT, RIGHT }

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }
}
