/*
 * Stand-in for a class of the chart view library the app draws its elevation and zone charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Arrays;
import java.util.List;

/** The bars a chart shows: data sets, bar width and how values are labelled. */
public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;
    private int valueTextColor;
    private IValueFormatter valueFormatter;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
