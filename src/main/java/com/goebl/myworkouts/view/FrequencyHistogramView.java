/*
 * Draws a bar chart of how many samples fell on each sensor value, with each bar colored by the
 * zone that value falls in. Each draw takes its data from one of two sources. If a histogram was
 * attached with setZoneStatistic, its counts, bounds and base index are used. Otherwise the live
 * history that WorkoutRecorder.instance returns for sensorType is copied into a reused buffer.
 * onDraw then trims the range to the first and last non-empty bucket, scales the tallest bar to
 * leave headroom, colors bars through ZoneBounds.findZoneIndex, and labels the x-axis at a spacing
 * picked from axisSteps.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import app.datepicker.AbstractChartView;
import app.data.WorkoutRecorder;
import app.data.ZoneBounds;
import app.data.SampleHistogram;
import app.data.SampleHistory;
import app.data.SensorType2;

import org.myworkouts.R;

/**
 * A histogram of how often each sensor value occurred, with bars colored by zone.
 */
public class FrequencyHistogramView extends AbstractChartView {
    /**
     * Candidate label spacings in ascending order; onDraw takes the first one not smaller than the
     * computed buckets-per-label, falling back to the last (200) when even that is too small.
     */
    public static final int[] axisSteps = {1, 2, 5, 10, 20, 50, 100, 200};

    /**
     * Bucket i counts samples of value i + zoneOffset; in live mode this is a 256-slot buffer
     * refilled on every draw, in attached mode it is the histogram's own array.
     */
    public long[] sampleCounts;
    public int[] zoneValues;
    public int zoneOffset;
    public SampleHistogram zoneStatistic;

    public SensorType2 sensorType = SensorType2.HRM;

    public FrequencyHistogramView(Context context) {
        super(context);
        readAttributes(null);
    }

    public FrequencyHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Called from both constructors; the sensor type is replaced only when the first styled
     * attribute holds a name, otherwise the HRM default stays.
     */
    public final void readAttributes(AttributeSet attrs) {
        barPaint.setColor(Color.WHITE);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FrequencyHistogramView);
        String sensorTypeValue = attributes.getString(0);
        attributes.recycle();
        if (sensorTypeValue != null) {
            setSensorType(SensorType2.fromName(sensorTypeValue));
        }
    }

    @Override
    public float getSupportMinimumHeight() {
        return getResources().getDimension(R.dimen.frequency_histogram_height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getMeasuredHeight();   // histogram drawing area height
        final int width = getMeasuredWidth();   // histogram drawing area width
        canvas.drawColor(COLOR_DARK);

        boolean hasData;
        if (zoneStatistic != null) {
            // fixed attached histogram
            sampleCounts = zoneStatistic.values;
            zoneValues = zoneStatistic.bounds;
            // The base index shifts bucket indices to real values for both the zone lookup and the
            // axis labels.
            zoneOffset = zoneStatistic.baseIndex;
            hasData = true;
        } else {
            // live data histogram
            SampleHistory widget = WorkoutRecorder.instance.getWidget(sensorType);
            hasData = widget != null && widget.tailSample != null;
            if (hasData) {
                if (sampleCounts == null) {
                    sampleCounts = new long[256];   // preallocate once
                }
                widget.copyBuckets(sampleCounts);
                zoneValues = widget.rangeBounds;
                // Live buckets are indexed directly by value, so no shift is applied.
                zoneOffset = 0;
            }
        }
        if (!hasData) {
            String text = getResources().getString(R.string.noSampleData);
            drawCenteredText(canvas, text, barPaint);
            return;
        }

        // One pass finds the largest count, the total and the first and last non-empty buckets, so
        // empty buckets at either edge take no width.
        long numSamples = 0;
        long maxValue = 0;
        int firstVal = -1;
        int lastVal = -1;
        for (int i = 0; i < sampleCounts.length; i++) {
            if (sampleCounts[i] > 0) {
                maxValue = Math.max(maxValue, sampleCounts[i]);
                numSamples += sampleCounts[i];
                if (firstVal < 0) {
                    firstVal = i;
                }
                lastVal = i;
            }
        }
        if (numSamples == 0) {
            String text = getResources().getString(R.string.noSampleData);
            drawCenteredText(canvas, text, barPaint);
            return;
        }

        final long minValue = 0;
        // Adds 12% headroom with integer math: a peak count of 50 becomes 56, so the tallest bar
        // fills 50/56, about 89%, of the height.
        maxValue = ((100 + 12) * maxValue) / 100;

        final float barScale = (height - 0.0f) / (float) (maxValue - minValue);

        float x = 0.0f;
        // Every bucket from first to last gets an equal slot, e.g. 300 px for 100 buckets gives 3
        // px, drawn as a 2 px bar and a 1 px gap; slots of 2 px or less get no gap.
        final float stepX = width / ((float) (lastVal - firstVal + 1));
        final float barWidth;
        final float gapWidth;
        if (stepX > 2.0f) {
            barWidth = stepX - 1.0f;
            gapWidth = 1.0f;
        } else {
            barWidth = stepX;
            gapWidth = 0.0f;
        }
        // draw bars
        for (int i = firstVal; i <= lastVal; i++) {
            final short xValue = (short) (i + zoneOffset);
            final float barHeight = (sampleCounts[i] - minValue) * barScale;

            fillPaint.setColor(valueFormatter.zoneColors[ZoneBounds.findZoneIndex(xValue, zoneValues)]);
            canvas.drawRect(x, height - barHeight, x + barWidth, height, fillPaint);

            x += barWidth + gapWidth;
        }

        // draw x-axis
        final float textHeight = barPaint.measureText("yY");
        // Buckets per label slot of 2.5 text heights, e.g. width 300 and text height 12 give 10
        // slots, so 100 buckets need a step of 10 and axisStep becomes 10.
        final float stepValue = ((float) (lastVal - firstVal + 1)) / (width / (2.5f * textHeight));
        int axisStep = axisSteps[axisSteps.length - 1];
        for (int xSteps : axisSteps) {
            if (stepValue <= xSteps) {
                axisStep = xSteps;
                break;
            }
        }

        x = 0.0f;
        for (int i = firstVal; i <= lastVal; i++) {
            final int xValue = i + zoneOffset;
            // Only values that are multiples of axisStep get a tick, one tenth of the height long
            // from the top, and a label beside it.
            if (xValue % axisStep == 0) {
                canvas.drawLine(x, 0, x, height / 10.0f, barPaint);
                canvas.drawText(String.valueOf(xValue), x + 2, textHeight, barPaint);
            }
            x += barWidth + gapWidth;
        }
    }

    public void setSensorType(SensorType2 sensorType) {
        this.sensorType = sensorType;
    }

    public void setZoneStatistic(SampleHistogram histogram) {
        this.zoneStatistic = histogram;
    }
}
