/*
 * Stand-in for a class of the chart view library the app draws its elevation and zone charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.data;

/** One bar: x, y and the app's object attached to it. */
public class BarEntry extends Entry {

    private final Object data;

    public BarEntry(float x, float y, Object data) {
        super(x, y);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
