/*
 * Stand-in for a class of the chart view library the app draws its elevation and zone charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarData;

/** A bar chart view: its data and touch marker. */
public class BarChart extends BarLineChartBase {

    private BarData data;
    private MarkerView marker;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }
}
