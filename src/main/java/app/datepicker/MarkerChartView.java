/*
 * Extends the chart base view with text measurements for laying out labels and with two dashed
 * marker paints whose dashes interleave. drawMarkerLine uses these paints to draw a horizontal
 * line that alternates between two colors. initPaints2 runs from both constructors and needs
 * barPaint to be non-null by then.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.myworkouts.R;

/**
 * Base class for chart views that draw dashed two-color marker lines.
 */
public abstract class MarkerChartView extends AbstractChartView {


    public Paint marker1Paint, marker2Paint;
    public Path linePath;

    /** Measured from the text of <tt>barPaint</tt> */
    public float markerHeight, labelWidth, labelSpacing, gridSpacing;
    public int labelMaxWidth;

    public MarkerChartView(Context context) {
        super(context);
        initPaints2();
    }

    public MarkerChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints2();
    }

    public final void initPaints2() {
        barPaint.setColor(Color.WHITE);
        secondaryPaint = new Paint(barPaint);
        secondaryPaint.setTextAlign(Paint.Align.RIGHT);

        String txt = "yY";
        labelWidth = barPaint.measureText(txt);
        // Spacing and grid are derived from the width of "yY": for a width of 10 px, labelSpacing
        // is 16 and gridSpacing is 50.
        labelSpacing = labelWidth + 6;
        gridSpacing = (labelWidth) * 5;
        txt = " -20.5";
        Rect r = new Rect();
        barPaint.getTextBounds(txt, 0, txt.length(), r);
        labelMaxWidth = r.width();
        // The marker height is 3.2 times the height of a sample negative value label.
        markerHeight = r.height() * 3.2f;

        marker1Paint = new Paint();
        marker1Paint.setColor(getResources().getColor(R.color.y_from_til_marker_1));
        marker1Paint.setStyle(Paint.Style.STROKE);
        marker1Paint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));
        marker2Paint = new Paint();
        marker2Paint.setColor(getResources().getColor(R.color.y_from_til_marker_2));
        marker2Paint.setStyle(Paint.Style.STROKE);
        // Both paints draw 4 px dashes with 4 px gaps, and the phase of 4 on this one shifts its
        // dashes into the first paint's gaps.
        marker2Paint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 4));
        linePath = new Path();
    }

    public void drawMarkerLine(Canvas canvas, int from, int count, float x, float y) {
        // Draws only when y lies strictly between 0 and from. It then strokes the same horizontal
        // segment of length count once with each paint, resetting the path in between.
        if (y > 0 && y < from) {
            linePath.reset();
            linePath.moveTo(x, y);
            linePath.rLineTo(count, 0);
            canvas.drawPath(linePath, marker1Paint);
            linePath.reset();
            linePath.moveTo(x, y);
            linePath.rLineTo(count, 0);
            canvas.drawPath(linePath, marker2Paint);
        }
    }

}
