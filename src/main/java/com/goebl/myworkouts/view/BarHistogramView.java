/*
 * Draws a time histogram of one sensor's values as coloured bars, either from an assigned
 * HistogramData source or, when none is set, from the recorder's live history for the current
 * sensor type. onDraw fills the shared viewport from the data's total time and bucket span.
 * buildSegments then cuts the timeline into visible parts, adding gap parts where there is no
 * data, has the data callback fill histogramData for each real part and computes the visible min
 * and max. Those bounds drive the value axis, zone colours, zone marker lines and labels. Touch
 * handlers pan and pinch-zoom by changing viewport.startTime and viewDuration, and a double tap
 * switches between average bars and min-max bars before redrawing.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;

import app.data.AltitudeSample;
import app.data.DataCallback;
import app.data.HistogramData;
import app.data.HistogramParams;
import app.data.IntervalPresets;
import app.data.LinearScale;
import app.data.PercentSample;
import app.data.PressureSample;
import app.data.SampleBuffer;
import app.data.SampleHistory;
import app.data.SampleStats;
import app.data.SensorType2;
import app.data.TimeRange;
import app.data.TimedSampleStats;
import app.data.Timeline;
import app.data.ValueCodec;
import app.data.ViewParams;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.data.ZoneBounds;
import app.workout.support.UnitsFormatter;
import app.datepicker.AbstractChartView;
import app.datepicker.FlingListener;
import app.datepicker.MarkerChartView;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.myworkouts.R;

public class BarHistogramView extends MarkerChartView {

    /**
     * Gesture state shared by the three handlers. Only NONE, DRAG and ZOOM are assigned here, and
     * drag handling runs only while the mode is NONE, DRAG or FLING.
     */
    public enum TouchMode {
        NONE,
        DRAG,
        ZOOM,
        FLING,
        ANIMATE_ZOOM,
    }

    /** get scaled values on Y axis */
    public ValueCodec valueAxis;
    /**
     * Set through setSensorType, which also sets sensorName and valueAxis. When workoutSource is
     * null it selects which live recorder history onDraw paints.
     */
    public SensorType2 sensorType;

    /**
     * Built from app settings in init. It supplies the unit-dependent name resources and scales
     * for temperature, pace, speed and altitude.
     */
    public UnitsFormatter sensorResolver;
    /**
     * Refilled by buildSegments on every draw. size is reset to 0, and min and max then hold the
     * visible extremes of the real bars.
     */
    public SampleBuffer histogramData;
    /**
     * startTime and viewDuration are moved by drag and zoom, while currentTime and tileSpan are
     * overwritten from the data at the start of each onDraw.
     */
    public ViewParams viewport;
    public Paint textPaint;
    public String sensorName;

    /**
     * When non-null, onDraw draws this stored data with sampleSet as its timeline instead of the
     * live recorder history.
     */
    public HistogramData workoutSource;
    public Timeline sampleSet;

    // gesture detectors
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public TouchMode touchMode;
    public FlingListener flingListener;
    /**
     * Minimum velocity handed to the sideways-fling check in onFling. It is replaced whenever a
     * non-null listener is set.
     */
    public float flingThreshold = 1000;

    /**
     * Request object reused for every onDataReady call. Its flag selects average bars (true) over
     * min-max bars, is toggled by double tap and is kept in saved instance state.
     */
    public HistogramParams drawOptions;

    /**
     * Reusable list of visible parts. index counts the entries filled in the current buildSegments
     * pass, so stale entries beyond it are ignored.
     */
    public Timeline.PartCursor segments;

    public BarHistogramView(Context context) {
        super(context);
        init(context, null);
    }

    public BarHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Called by both constructors; attrs is null when the view is built from code, and then the
     * default text size is used and no sensor type is set.
     */
    public final void init(Context context, AttributeSet attrs) {
        final int defaultTextSize = v.dpToPx(36, getContext());

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BarHistogramView);
        // index 1: sensor type name, index 0: text size
        String sensorTypeName = ta.getString(1);
        int textSize = ta.getDimensionPixelSize(0, defaultTextSize);
        ta.recycle();

        // sensorResolver must exist before setSensorType runs, because its switches call it for
        // the temperature, pace and altitude types.
        WorkoutPrefs settingsProxy = MyWorkoutsApp.instance.createSettings();
        sensorResolver = new UnitsFormatter(settingsProxy);
        if (sensorTypeName != null) {
            setSensorType(SensorType2.fromName(sensorTypeName));
        }
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(AbstractChartView.COLOR_GREY);
        textPaint.setTextSize(textSize);

        drawOptions = new HistogramParams();
        // Starts in min-max mode; a double tap switches to average bars.
        drawOptions.flag = false;

        segments = new Timeline.PartCursor();

        viewport = new ViewParams();
        viewport.pixelsPerTile = 5;
        histogramData = new SampleBuffer();

        // Clickable so that performClick and performLongClick from the gesture handler take
        // effect.
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scaleDetector = new ScaleGestureDetector(context, new ScaleHandler());
        // The touch listener receives every event and forwards it to both detectors.
        setOnTouchListener(new TouchHandler());
        touchMode = TouchMode.NONE;

    }

    /** Collects the histogram bars of the visible time range. */
    public final void buildSegments(DataCallback widget, Timeline sampleSet) {
        final Timeline.PartCursor segmentCache = this.segments;

        // The window used here starts at viewport.startTime and spans viewport.currentTime
        // milliseconds.
        final long timeNow = viewport.startTime;
        final long timeEnd = timeNow + viewport.currentTime;

        Timeline extSampleSet = sampleSet;
        List<TimeRange> allSegments;
        allSegments = extSampleSet.segments;

        // Resetting index reuses the part objects cached from the previous pass instead of
        // allocating new ones.
        segmentCache.index = 0;
        // timeFrom is the total duration of the parts emitted so far, measured from the left end
        // of the row.
        long timeFrom = 0;
        int segIndex = 0;
        for (TimeRange segment : allSegments) {
            long startTime = segment.offset;
            long stopTime = startTime + segment.getDuration();

            // Only segments overlapping the window produce parts, but segIndex still counts every
            // skipped segment so it stays an index into the timeline's full list.
            if (startTime < timeEnd && stopTime > timeNow) {
                // are we within currently viewed range?
                if (startTime > timeFrom) {
                    // insert pseudo segment for "without data" histogram bars
                    Timeline.SelectionPart part = Timeline.PartCursor.next(segmentCache);
                    part.segmentIdx = -1;
                    part.duration = startTime - timeFrom;
                    part.startOffset = 0;
                    timeFrom += part.duration;
                }

                // on with a new segment...
                Timeline.SelectionPart part = Timeline.PartCursor.next(segmentCache);
                part.segmentIdx = segIndex;

                // store segment in our cache
                if (startTime < timeNow) {
                    // clip off the part that's out of view
                    part.startOffset = timeNow - startTime;
                } else part.startOffset = 0;

                // A segment running past timeEnd is cut to timeEnd minus its start and ends the
                // loop; one starting at 20000 with timeEnd 30000 gets duration 10000.
                if (stopTime > timeEnd) {
                    // cancel at the end of the view range
                    part.duration = timeEnd - startTime;
                    timeFrom += part.duration;
                    break; // we don't need more (end of view reached)
                }

                part.duration = stopTime - startTime;
                timeFrom += part.duration;
            } else if (startTime > timeEnd) {
                // we already have all we need
                break;
            }
            segIndex++;
        }

        // If the parts cover less than currentTime, a trailing gap fills the rest; 40000 ms
        // covered out of 60000 adds a 20000 ms gap part.
        if (timeFrom < viewport.currentTime) {
            // add pseudo gap to fill the row
            Timeline.SelectionPart part = Timeline.PartCursor.next(segmentCache);
            part.segmentIdx = -1;
            part.duration = viewport.currentTime - timeFrom;
            part.startOffset = 0;
        }

        // cumulate all relevant data for the current case
        this.histogramData.size = 0;
        // The same tile step is used as the collapse factor for every callback call in this pass.
        int tileStep = viewport.tileStep;
        drawOptions.collapseFactor = tileStep;
        // Gap parts never reach the callback; each real part passes its segment, duration and
        // start offset, together with the same histogramData buffer, to onDataReady.
        for (int i = 0; i < segments.index; i++) {
            Timeline.SelectionPart part = segments.parts.get(i);
            int segmentIdx = part.segmentIdx;
            if (segmentIdx >= 0) {
                drawOptions.segment = segmentIdx;
                drawOptions.duration = part.duration;
                drawOptions.startTime = part.startOffset;
                widget.onDataReady(drawOptions, this.histogramData);
            }
        }

        // visible min/max of all real bars (averages only, or full min-max range)
        final SampleBuffer stats = this.histogramData;
        boolean showAverage = this.drawOptions.flag;
        // Starting min at Short.MAX_VALUE and max at Short.MIN_VALUE lets the first real bar set
        // both; if the buffer is empty or every bar is pseudo, they stay at these values.
        stats.min = Short.MAX_VALUE;
        stats.max = Short.MIN_VALUE;
        // In average mode only each bar's rounded average counts toward the bounds, so short
        // spikes inside a bar do not stretch the axis.
        if (showAverage) {
            for (int i = 0; i < stats.size; i++) {
                SampleStats sample = stats.pool.get(i);
                if (!sample.isPseudo()) {
                    short average = sample.roundedAverage();
                    if (average > stats.max) {
                        stats.max = average;
                    }
                    if (average < stats.min) {
                        stats.min = average;
                    }
                }
            }
        } else {
            // In min-max mode the bounds cover each real bar's full range.
            for (int i = 0; i < stats.size; i++) {
                SampleStats sample = stats.pool.get(i);
                if (!sample.isPseudo()) {
                    // A bar's min and max are read only after checkNotPseudo().
                    sample.checkNotPseudo();
                    if (sample.max > stats.max) {
                        sample.checkNotPseudo();
                        stats.max = sample.max;
                    }
                    sample.checkNotPseudo();
                    if (sample.min < stats.min) {
                        sample.checkNotPseudo();
                        stats.min = sample.min;
                    }
                }
            }
        }
    }


    @Override
    public float getSupportMinimumHeight() {
        // The minimum height comes from the histogram_height dimension resource.
        return getResources().getDimension(R.dimen.histogram_height);
    }


    @Override
    public void onDraw(Canvas canvas) {
        final int chartBottom = getMeasuredHeight();
        // Half the height is the line on which gap bars are drawn.
        final int chartHeight = chartBottom / 2;
        final int professionalWidth = getMeasuredWidth();
        // labelMaxWidth pixels on the left are kept for value labels, and bars start at
        // verticalAxisX.
        final int chartWidth = professionalWidth - labelMaxWidth;
        final float verticalAxisX = labelMaxWidth;
        boolean hasData = false;

        // viewWidth is set before either branch calls viewport.update.
        viewport.viewWidth = chartWidth;
        HistogramData source = workoutSource;
        if (source != null) {
            viewport.animated = false;

            // The summary is computed first, because totalWithExtra and bucketSize feed the
            // viewport before buildSegments reads it.
            source.computeSummary();
            viewport.currentTime = source.totalWithExtra;
            viewport.tileSpan = workoutSource.bucketSize;
            viewport.update();
            buildSegments(source, sampleSet);
            hasData = true;
        } else {
            // Live path: the recorder's history for the current sensor type, with the session
            // timeline as segments.
            SampleHistory widget = WorkoutRecorder.instance.getWidget(sensorType);
            // paint history of sensor
            if (widget != null && widget.totalDuration != 0) {
                hasData = true;
                // Holding the widget's monitor during buildSegments keeps any code that
                // synchronizes on the same object from changing it while its totals and bars are
                // read.
                synchronized (widget) {
                    this.viewport.animated = true;
                    this.viewport.currentTime = widget.totalDuration;
                    this.viewport.tileSpan = widget.spanMillis;
                    this.viewport.update();

                    buildSegments(widget, WorkoutRecorder.instance.session.timeline);
                }
            }
        }

        // no data
        if (!hasData) {
            // Without data only the background and the noSampleData message are drawn.
            canvas.drawColor(AbstractChartView.COLOR_DARK);

            Resources res = getResources();
            String msg = res.getString(R.string.noSampleData);
            drawCenteredText(canvas, msg, barPaint);
            return;
        }

        // background color
        canvas.drawColor(AbstractChartView.COLOR_DARK);

        if (!v.isEmpty(sensorName)) {
            drawCenteredText(canvas, sensorName, textPaint);
        }

        int axisMin;
        int axisMax;
        // Average mode sets the lower bound 6 below the visible min; min-max mode sets it 2 below,
        // but never under 0. Example in min-max mode: min 100 and max 150 give axisMin 98, range
        // 50, headroom max(2, round(6.0)) = 6 and axisMax 156.
        if (drawOptions.flag) {
            // show averages around visible max-min
            axisMin = histogramData.min - 6;
            axisMax = histogramData.max;
        } else {
            // show minimum above zero (but make sure it's not negative)
            axisMin = Math.max(0, histogramData.min - 2);
            axisMax = histogramData.max;
        }
        final int histogramRange = histogramData.max - histogramData.min;
        final int headRoom = Math.max(2, Math.round(histogramRange * 0.12f));
        axisMax += headRoom;

        int verticalViewRange = axisMax - axisMin;
        // Pixels per value unit; a chartBottom of 300 over a range of 58 gives about 5.17.
        float relativeHeight = chartBottom / (float) verticalViewRange;

        // process data to bar field mapping
        float histogramOffset = viewport.compact;
        float pixelsPerMillis = viewport.pixelsPerMs;

        // Zone boundaries taken from the bar counts, drawn later as horizontal marker lines.
        int zoneNoIntensity = ZoneBounds.getLowerBoundary(histogramData.counts);
        int zoneHighIntensity = ZoneBounds.getUpperBoundary(histogramData.counts);

        int headerBarSize = 2;

        // from starts at the value axis and moves right by each bar's full width.
        float from = verticalAxisX;
        int countSamples = histogramData.size;
        if (drawOptions.flag) {
            // filled bars up to the average
            for (int i = 0; i < countSamples; i++) {
                TimedSampleStats bar = histogramData.sampleAt(i);
                float fullWidth = bar.length * pixelsPerMillis;
                float width = fullWidth - histogramOffset;
                if (width > 0) {
                    // Gap bars use the last zone colour and fill only the lower half, from
                    // chartHeight down to the bottom.
                    if (bar.isPseudo()) {
                        int max = valueFormatter.zoneColors.length - 1;
                        int color = valueFormatter.zoneColors[max];
                        fillPaint.setColor(color);
                        canvas.drawRect(from, chartHeight, from + width, chartBottom, fillPaint);
                    } else {
                        // fill rect from bottom
                        short barAvg = bar.roundedAverage();
                        // The bar's colour is the zone that contains its average.
                        int max = ZoneBounds.findZoneIndex(barAvg, histogramData.counts);
                        int color = valueFormatter.zoneColors[max];
                        fillPaint.setColor(color);
                        // Bar height is the average's distance above axisMin; an average of 140
                        // with axisMin 98 at 5.17 px per unit gives about 217 px.
                        float barTop = (barAvg - axisMin) * relativeHeight;
                        canvas.drawRect(from, chartBottom - barTop, from + width, chartBottom, fillPaint);
                    }
                }
                from += fullWidth;
            }
        } else {
            // thin bars for min-max, line for average
            for (int i = 0; i < countSamples; i++) {
                TimedSampleStats bar = histogramData.sampleAt(i);
                float fullWidth = pixelsPerMillis * bar.length;
                float width = fullWidth - histogramOffset; // gap
                if (width > 0) {
                    // In min-max mode gap bars are a 4 px strip, headerBarSize on each side of
                    // chartHeight.
                    if (bar.isPseudo()) {
                        int max = valueFormatter.zoneColors.length - 1;
                        int color = valueFormatter.zoneColors[max];
                        fillPaint.setColor(color);
                        canvas.drawRect(from, chartHeight - headerBarSize, from + width,
                                chartHeight + headerBarSize, fillPaint);
                    } else {
                        int max = ZoneBounds.findZoneIndex(bar.roundedAverage(), histogramData.counts);
                        int color = valueFormatter.zoneColors[max];
                        fillPaint.setColor(color);
                        bar.checkNotPseudo();
                        // Canvas Y grows downward, so maxY lies above minY.
                        float maxY = chartBottom - (bar.max - axisMin) * relativeHeight;
                        bar.checkNotPseudo();
                        float minY = chartBottom - (bar.min - axisMin) * relativeHeight;
                        boolean tallEnough;
                        // Bars under 2 px tall are widened by 1 px in each direction and are drawn
                        // without an average line.
                        if (minY - maxY < 2) {
                            // widen too flat bars
                            maxY -= 1;
                            minY += 1;
                            tallEnough = false;
                        } else {
                            tallEnough = true;
                        }
                        float right = from + width;
                        canvas.drawRect(from, maxY, right, minY, fillPaint);
                        // average line only on bars that are tall enough
                        if (tallEnough) {
                            bar.checkNotPseudo();
                            float averageY = chartBottom - (bar.average - axisMin) * relativeHeight;
                            canvas.drawLine(from, averageY, right, averageY, backgroundPaint);
                        }
                    }
                }
                from += fullWidth;
            }

        }
        // Both zone boundaries use the same value-to-pixel mapping as the bars.
        drawMarkerLine(canvas, chartBottom, chartWidth, verticalAxisX, chartBottom - ((zoneNoIntensity - axisMin) * relativeHeight));
        drawMarkerLine(canvas, chartBottom, chartWidth, verticalAxisX, chartBottom - ((zoneHighIntensity - axisMin) * relativeHeight));

        float labelY = labelWidth;
        float labelMinX = 0;
        float labelSecX = 0;
        long viewTimeFrom = viewport.startTime;
        // viewTimeTo is the visible duration, not an end time.
        long viewTimeTo = viewport.viewDuration;
        long viewTimeMax = viewport.currentTime;

        // find optimal stepping
        int numSteps = (int) (chartWidth / labelSpacing);
        long totalMinutes = viewTimeTo / 60000L;
        float minutesPerStep = totalMinutes / (float) numSteps;
        int stepping = 0;
        for (int step : IntervalPresets.INTERVALS) {
            if (minutesPerStep <= step) {
                stepping = step;
                break;
            }
        }
        if (stepping == 0) {
            // fall back to the largest interval
            stepping = IntervalPresets.INTERVALS[IntervalPresets.INTERVALS.length - 1];
        }

        // loop starting with 1st step after left margin, stepping by calculated minutes
        int stepMin;
        // At the left end the first marker sits at one step. Otherwise it is the next multiple of
        // stepping after startTime: 750000 ms with stepping 5 gives 750000 / 300000 = 2, so the
        // first marker is at 15 min. labelSecX shifts every marker left by the scrolled pixels.
        if (viewTimeFrom == 0) {
            stepMin = stepping;
            labelSecX = 0;
        } else {
            labelSecX = viewTimeFrom * pixelsPerMillis;
            stepMin = (int) (viewTimeFrom / (stepping * 60000));
            stepMin = (stepMin + 1) * stepping; // 1st marker after left margin
        }
        // Markers run up to the longer of the total time and the visible duration, counted in
        // whole minutes.
        long horizontalAxisLength = Math.max(viewTimeMax, viewTimeTo);
        int minuteMax = (int) (horizontalAxisLength / 60000);
        while (stepMin <= minuteMax) {
            // The marker's x is its minute offset in pixels plus the axis position, minus the
            // scroll offset.
            labelMinX = stepMin * 60000 * pixelsPerMillis + (verticalAxisX - labelSecX);
            canvas.drawLine(labelMinX, 0, labelMinX, labelSpacing, barPaint);

            // draw x axis labels
            int hours = stepMin/60;
            String timeLabel;
            // Whole hours from 60 minutes upward are written as hours, so 120 becomes 2h while 90
            // stays 90min.
            if (stepMin >= 60 && hours * 60 == stepMin) {
                timeLabel = hours + "h";
            } else {
                timeLabel = stepMin + "min";
            }
            canvas.drawText(timeLabel, labelMinX + 2, labelY, barPaint);
            stepMin += stepping;
        }

        // PART II: value axis labels
        if (valueAxis != null) {
            float axisLineX = verticalAxisX - 1;
            canvas.drawLine(axisLineX, 0, axisLineX, chartBottom, barPaint);

            // The axis bounds are converted into display units through the sensor's scale, so
            // labels show converted values.
            float minScale = valueAxis.toFloat((short) axisMin);
            float maxScale = valueAxis.toFloat((short) axisMax);

            // Allows at most one label per markerHeight pixels; maxSteps is forced to at least 1.
            int maxSteps = (int) ((float) chartBottom / markerHeight);
            if (maxSteps == 0) {
                // avoid dividing by 0
                maxSteps = 1;
            }
            float stepSize = (maxScale - minScale) / maxSteps;
            float magnitude = stepSize;
            // The step is rounded up to the first STEP_VALUES entry that covers it; if none does,
            // the raw step is kept.
            for (float m : LinearScale.STEP_VALUES) {
                if (stepSize <= m) {
                    magnitude = m;
                    break;
                }
            }
            // first step above the lower end of the axis
            float val = (float) ((Math.floor(minScale / magnitude) + 1.0) * magnitude);
            String scaleLabel = "";
            // one decimal place for steps below 1
            String formatPrecise = magnitude < 1 ? "%.1f" : "%.0f";
            while (val <= maxScale) {
                // Each label value is converted back into raw units so the tick uses the same
                // pixel mapping as the bars.
                short val2 = valueAxis.toShort(val);
                scaleLabel = String.format(formatPrecise, val);
                float markerY = chartBottom - ((val2 - axisMin) * relativeHeight);
                canvas.drawLine(verticalAxisX - labelSpacing, markerY, axisLineX, markerY, barPaint);
                // Labels within labelSpacing of the top are skipped, but their tick line is still
                // drawn.
                if (markerY >= labelSpacing) {
                    canvas.drawText(scaleLabel, verticalAxisX - 3, markerY - 2, secondaryPaint);

                }
                val += magnitude;
            }

        } else {
            Log.w("workouts-BHV", "scale not set");
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the Bundle written by onSaveInstanceState is unpacked; any other Parcelable goes to
        // the parent unchanged.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            drawOptions.flag = b.getBoolean("showAvgBar");
            String sensorTypeName = b.getString("sensorType");
            if (!v.isEmpty(sensorTypeName)) {
                SensorType2 sensorType = SensorType2.fromName(sensorTypeName);
                // A null lookup result leaves the current sensor type in place.
                if (sensorType != null) {
                    setSensorType(sensorType);
                }
            }
            // The nested parent state must be handed on, since the parent saved it inside the
            // Bundle.
            state = b.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The parent state is nested under instanceState. Keys must match those read back in
        // onRestoreInstanceState.
        Parcelable state = super.onSaveInstanceState();

        Bundle b = new Bundle();
        b.putParcelable("instanceState", state);
        b.putBoolean("showAvgBar", drawOptions.flag);
        if (sensorType != null) {
            b.putString("sensorType", sensorType.name());
        }

        return b;
    }


    public void setOnHorizontalFlingListener(FlingListener listener) {
        this.flingListener = listener;
        // Without a listener onFling returns false; setting one also replaces flingThreshold.
        if (listener != null) {
            this.flingThreshold = v.flingMinVelocity(MyWorkoutsApp.getAppContext());
        }
    }

    public void setSensorType(SensorType2 sensorType) {
        this.sensorType = sensorType;
        int sensorNameResId;
        if (sensorType == null) {
            sensorNameResId = 0;
        } else {
            // The switch is on ordinal, so reordering SensorType2 constants changes the name each
            // type gets. Ordinals outside 0 to 8 throw before valueAxis is touched, and a null
            // type clears sensorName.
            switch (sensorType.ordinal()) {
                case 0:
                    sensorNameResId = R.string.sensor_name_HRM;
                    break;
                case 1:
                    sensorNameResId = R.string.sensor_name_CAD;
                    break;
                case 2:
                    sensorNameResId = sensorResolver.getTemperatureNameResId();
                    break;
                case 3:
                    sensorNameResId = R.string.sensor_name_PRESSURE;
                    break;
                case 4:
                case 7:
                    sensorNameResId = sensorResolver.getPaceNameResId();
                    break;
                case 5:
                    sensorNameResId = R.string.sensor_name_WGT;
                    break;
                case 6:
                    sensorNameResId = sensorResolver.getAltitudeNameResId();
                    break;
                case 8:
                    sensorNameResId = R.string.sensor_name_LINEAR_ACC;
                    break;
                default:
                    throw new IllegalArgumentException("sensorType? " + sensorType.name());
            }
        }
        // Resource id 0 means the type has no name, so no text is drawn over the chart.
        if (sensorNameResId != 0) {
            sensorName = getContext().getString(sensorNameResId);
        } else {
            sensorName = null;
        }

        LinearScale scale;
        if (sensorType == null) {
            scale = LinearScale.LINEAR;
        } else {
            switch (sensorType.ordinal()) {
                case 2:
                    scale = sensorResolver.getTemperatureFormat();
                    break;
                case 3:
                    scale = PressureSample.reference;
                    break;
                case 4:
                    scale = sensorResolver.getPaceFormat();
                    break;
                // Altitude depends on the configured altitude unit; unit ordinals other than 0 and
                // 1 throw IllegalStateException.
                case 6:
                    // depends on the configured unit system
                    switch (v.lengthUnit(sensorResolver.settings.getUnitAltitude()).ordinal()) {
                        case 0:
                            scale = AltitudeSample.ALTITUDE_RANGE;
                            break;
                        case 1:
                            scale = AltitudeSample.ALTITUDE_RANGE_DEFAULT;
                            break;
                        default:
                            throw new IllegalStateException();
                    }
                    break;
                case 7:
                    scale = sensorResolver.getSpeedFormat();
                    break;
                case 8:
                    scale = PercentSample.PERCENT_RANGE;
                    break;
                // Types without their own scale, ordinals 0, 1 and 5, use LINEAR.
                default:
                    scale = LinearScale.LINEAR;
                    break;
            }
        }
        valueAxis = scale;
    }

    /**
     * Turns detected gestures into view actions: a tap becomes a click, a long press becomes a
     * long click, a double tap toggles the display mode, and horizontal flings go to
     * flingListener.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (BarHistogramView.this.flingListener == null) {
                return false;
            }

            // Only when this check returns true is velocityX passed to the listener, and the
            // listener's result becomes the return value.
            boolean xExceedsY = v.isSidewaysFling(e1, e2, velocityX, velocityY, flingThreshold);
            if (xExceedsY) {
                return flingListener.onFling(velocityX);
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Ignored during a pinch. After a first tap, ACTION_UP has already reset the mode to
            // NONE, and the detector reports the second tap before TouchHandler sets DRAG.
            if (touchMode == TouchMode.NONE) {
                drawOptions.flag = !drawOptions.flag;
                invalidate();
                return true;
            }
            return false;
        }
    }

    /**
     * Sets ZOOM for the length of a pinch so that TouchHandler skips drag handling, and rescales
     * the visible duration.
     */
    public class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = TouchMode.ZOOM;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            touchMode = TouchMode.NONE;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            ViewParams vw = BarHistogramView.this.viewport;
            boolean needsRedraw = false;

            float factor = detector.getScaleFactor();

            // determine actual zoom Factor
            long timeSpan = Math.max(60000L, vw.tileSpan * 10L);
            float absoluteMinimumZoom = (float) vw.currentTime / (float) timeSpan;

            if (absoluteMinimumZoom < 1.f) {
                absoluteMinimumZoom = 1.f;
            }

            // In animated mode zoomFactor is first recomputed from currentTime and viewDuration,
            // and only then is the pinch factor applied.
            if (vw.animated) {
                if (vw.currentTime > vw.viewDuration) {
                    vw.zoomFactor = (float) vw.currentTime / vw.viewDuration;
                } else {
                    vw.zoomFactor = 1;
                }
            }

            float minimumZoom = 1.f;
            // The result is clamped between 1 and the cap.
            float newZoom = Math.max(minimumZoom, Math.min(vw.zoomFactor * factor, absoluteMinimumZoom));

            // "factoring off" for minimum zoom
            if (newZoom < 1.03) {
                newZoom = 1.0f;
            }
            if (Math.abs(vw.zoomFactor - newZoom) > 0.00001) {
                vw.zoomFactor = newZoom;

                long oldDuration = vw.viewDuration;
                vw.viewDuration = (long) ((float) vw.currentTime / newZoom);
                // Example: going from 600000 to 300000 ms gives a delta of -300000. MIDDLE moves
                // startTime later by 150000, END by 300000, and START keeps it.
                long delta = vw.viewDuration - oldDuration; // positive means widening

                if (vw.anchor == ViewParams.Anchor.MIDDLE) {
                    vw.startTime -= (delta / 2);
                } else if (vw.anchor == ViewParams.Anchor.END) {
                    vw.startTime -= delta;
                }

                // startTime is then clamped to the range from 0 to currentTime minus viewDuration.
                if (vw.startTime < 0) {
                    vw.startTime = 0;
                }

                long maxStart = 0;
                if (vw.currentTime > vw.viewDuration) {
                    maxStart = vw.currentTime - vw.viewDuration;
                }
                if (vw.startTime > maxStart) {
                    vw.startTime = maxStart;
                }
                needsRedraw = true;
            }

            if (needsRedraw) {
                invalidate();
            }
            return true;
        }
    }

    /**
     * Feeds every event to both detectors, then handles one-finger dragging unless a pinch has set
     * ZOOM. It returns true for every event, so the view consumes the whole gesture.
     */
    public class TouchHandler implements OnTouchListener {
        /**
         * Last finger position of the drag, in view pixels.
         */
        public final PointF lastPoint = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Detectors run before ACTION_DOWN sets DRAG, which lets onDoubleTap still see NONE.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            PointF p = new PointF(event.getX(), event.getY());

            if (touchMode == TouchMode.NONE || touchMode == TouchMode.DRAG || touchMode == TouchMode.FLING) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(p);
                        touchMode = TouchMode.DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == TouchMode.DRAG) {
                            // we're dragging
                            float deltaX = p.x - lastPoint.x;
                            lastPoint.set(p);

                            ViewParams vw = BarHistogramView.this.viewport;
                            long oldStart = vw.startTime;
                            // Moving the finger right (positive deltaX) makes startTime earlier;
                            // pixels are turned into milliseconds with pixelsPerMs.
                            vw.startTime -= (long) ((float) deltaX / vw.pixelsPerMs);
                            boolean needsRedraw = false;
                            boolean reachedLeft = false;
                            boolean reachedRight = false;
                            long maxTime = 0;
                            long maxStart = 0;

                            // When all the data fits in the view, maxStart stays 0 and startTime
                            // is pinned at 0.
                            if (vw.currentTime > vw.viewDuration) {
                                maxTime = vw.currentTime;
                                maxStart = maxTime - vw.viewDuration;
                            }

                            if (vw.startTime < 0) {
                                vw.startTime = 0;
                                reachedLeft = true;
                            } else if (vw.startTime > maxStart) {
                                vw.startTime = maxStart;
                                reachedRight = true;
                            }

                            // The anchor records which edge was reached, and the next zoom keeps
                            // that edge fixed.
                            if (reachedLeft) {
                                vw.anchor = ViewParams.Anchor.START;
                            } else if (reachedRight) {
                                vw.anchor = ViewParams.Anchor.END;
                            } else if (vw.startTime > 0 && vw.startTime < maxStart) {
                                vw.anchor = ViewParams.Anchor.MIDDLE;
                            }

                            if (vw.startTime != oldStart) {
                                needsRedraw = true;
                            }

                            if (needsRedraw) {
                                invalidate();
                            }

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting a finger ends the drag, so a later move does nothing until the next
                    // ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = TouchMode.NONE;
                        break;
                }
            }

            return true;
        }

    }

}
