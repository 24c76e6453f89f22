/*
 * Stand-in for a class of the chart view library the app draws its elevation charts with; no
 * registry here serves that library. It draws nothing: it keeps what the app gives it, and a
 * selection calls the app's listener as the library does.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The lines a chart shows. */
public class LineData {

    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    /** The entry of data set index whose x is nearest to x; null without such a set or entry. */
    public Entry entryNearest(int index, float x) {
        if (index < 0 || index >= dataSets.size()) return null;
        Entry nearest = null;
        for (Entry e : dataSets.get(index).entries) {
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
        }
        return nearest;
    }
}
