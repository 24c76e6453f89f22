/*
 * Stand-in for a class of the chart view library the app draws its elevation and zone charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

/** The bars of one data set, their label, colours and value text size. */
public class BarDataSet {

    final List<BarEntry> entries;
    private final String label;
    private int[] colors;
    private float valueTextSize;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Colours by bar index, given as colour resource ids. */
    public void setColors(int[] colorIds, Context context) {
        colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            colors[i] = context.getResources().getColor(colorIds[i]);
        }
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
