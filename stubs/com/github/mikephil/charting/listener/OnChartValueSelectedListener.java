/*
 * Stand-in for a class of the chart view library the app draws its elevation charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told when a value of the chart is selected, or the selection is cleared. */
public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
