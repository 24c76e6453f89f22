/*
 * Shows a workout's elevation profile as a line chart. onCreate loads the unit preferences,
 * onViewCreated finds the chart view, and onResume builds one data set from the raw samples and,
 * when present, a second from the filtered samples. buildEntries turns track points into chart
 * entries keyed by cumulative distance and thins them to about 2560 entries per series. The
 * workout id is saved with the instance state and reloaded through WorkoutLoader in
 * onActivityCreated. The workout field must be set before onResume runs, because onResume reads
 * its data without a null check.
 */
package app.datepicker;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.data.Workout;
import app.data.WorkoutPrefs;
import app.export.TrackData;
import app.export.TrackPoint;
import app.ride.muddle.SegmentStats;
import app.ride.muddle.TrackMetrics;
import app.workout.support.UnitsFormatter;
import app.workout.support.WorkoutLoader;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

public class ElevationChartFragment extends Fragment {

    public LineChart elevationChart;
    public Workout workout;
    public WorkoutPrefs prefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key returns -1, and only positive ids trigger a reload, so without a saved
            // id the workout field keeps whatever it already holds.
            long workoutId = savedInstanceState.getLong("STATE_WORKOUT_ID", -1);
            if (workoutId > 0) {
                workout = WorkoutLoader.instance.loadWorkout(workoutId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_elevation_chart, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The chart reference is taken here and first used in onResume, which runs after the view
        // exists.
        elevationChart = view.findViewById(R.id.elevation_chart);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        // prefs is read by buildDataSet, so it must be set before onResume runs.
        prefs = MyWorkoutsApp.instance.createSettings();
    }

    public enum SeriesType { AltitudeRaw, AltitudeEnh, Accuracy, Speed, }

    /**
     * Downsamples the track points to at most about {@code maxCount} entries, with the
     * cumulative distance as x and the requested series as y.
     */
    public static List<Entry> buildEntries(List<TrackPoint> trackPoints, SeriesType seriesType, UnitsFormatter irregulars, int maxCount) {
        // Capping at the point count keeps frequency at least 1, so with fewer points than the
        // limit every point is a candidate. For an empty list, maxCount becomes 0 and the loop
        // never runs, so the result is empty.
        if (maxCount > trackPoints.size()) {
            maxCount = trackPoints.size();
        }
        List<Entry> result = new ArrayList<>(maxCount + 1);


        double sourceWaypointsCount = trackPoints.size();
        // Worked example: 5120 points with maxCount 2560 give a frequency of 2.0, so every second
        // point is considered. 1000 points with maxCount 2560 give 1.0, so every point is
        // considered.
        double frequency = sourceWaypointsCount / maxCount;
        double runningTotalX = 0;
        TrackPoint last = null;
        float val;
        // Starting the counter at frequency lets the very first point pass the count test.
        double sinceLast = frequency;
        double lastX = 0;
        for (TrackPoint tp : trackPoints) {
            if (last != null) {
                SegmentStats sid = tp.altitudeData;
                // Uses the precomputed segment distance when present and otherwise measures from
                // the previous point. The first point adds nothing, so x starts at 0.
                runningTotalX += sid != null ? sid.distance : last.distanceTo(tp);
            }

            sinceLast += 1;

            // A point is taken when enough points have passed since the last pick and, except for
            // the first point, x has advanced more than 10 distance units since then. A point
            // rejected only for distance does not reset the counter, so the next point that is far
            // enough along is taken.
            if (sinceLast >= frequency && (last == null || runningTotalX - lastX > 10)) {
                float x = (float) runningTotalX;

                switch (seriesType) {
                case AltitudeRaw:
                    if (!tp.hasAltitude()) {
                        val = Float.NaN;
                    }
                    else {
                        val = (float) irregulars.getAltitudeUnit().convert(tp.defaultAltitude);
                    }
                    break;
                case AltitudeEnh:
                    if (!tp.hasAltitude()) {
                        val = Float.NaN;
                    }
                    else {
                        val = (float) irregulars.getAltitudeUnit().convert(tp.getAltitude());
                    }
                    break;
                case Accuracy:
                    // capped at 20
                    val = Math.min(tp.distance, 20f);
                    break;
                case Speed:
                    if (tp.altitudeData == null) {
                        val = 0f;
                    }
                    else {
                        val = (float) irregulars.getSpeedUnit().convert(TrackMetrics.toHundredths(tp.altitudeData.altitudeChange));
                    }
                    break;
                default:
                    val = Float.NaN;
                }
                // A NaN value (no altitude) adds no entry, but the pick still counts, because the
                // counter and lastX reset below either way.
                if (!Float.isNaN(val)) {
                    result.add(new Entry(x, val));
                }
                sinceLast = 0;
                lastX = runningTotalX;
            }
            last = tp;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Workout workout = this.workout;
        if (workout != null) {
            outState.putLong("STATE_WORKOUT_ID", workout.id);
        }
    }

    public final LineDataSet buildDataSet(TrackData wd, String name, int color, SeriesType af) {

        // Each series is limited to about 2560 entries, and a new UnitsFormatter is built from
        // prefs on every call.
        List<Entry> downsampledEntries = buildEntries(wd.getAllPoints(), af, new UnitsFormatter(prefs), 2560);
        LineDataSet dataSet = new LineDataSet(downsampledEntries, name);
        dataSet.setColor(color);
        // Circles and value labels are turned off, so only the line is drawn.
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        return dataSet;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The raw series is always built and is plotted against the left axis.
        LineDataSet t1 = buildDataSet(workout.data.rawSamples, getString(R.string.label_elevation_raw), getResources().getColor(R.color.DarkCyan), SeriesType.AltitudeRaw);
        t1.setAxisDependency(YAxis.AxisDependency.LEFT);

        // The smoothed series is optional; when filteredSamples is null the chart gets only the
        // raw set.
        LineDataSet t2 = workout.data.filteredSamples == null ? null : buildDataSet(workout.data.filteredSamples, getString(R.string.label_elevation_smoothed), getResources().getColor(R.color.colorAccent), SeriesType.AltitudeEnh);
        if (t2 != null) {
            t2.setAxisDependency(YAxis.AxisDependency.LEFT);
        }

        // create a data object with the datasets
        LineData data = t2 == null ? new LineData(t1) : new LineData(t1, t2);

        // set data
        elevationChart.setData(data);

        final Description description = elevationChart.getDescription();
        description.setText(getString(R.string.description_elevation_chart));
        description.setTextColor(getResources().getColor(R.color.white));

        // The background is opaque black, and the axis, legend and description text are set to
        // white to show against it. The right axis is disabled because both sets use the left one.
        elevationChart.setBackgroundColor(0xff000000);
        elevationChart.getAxisRight().setEnabled(false);
        elevationChart.getAxisLeft().setTextColor(Color.WHITE);
        elevationChart.getXAxis().setTextColor(Color.WHITE);
        elevationChart.getLegend().setTextColor(Color.WHITE);

        // redraw
        elevationChart.invalidate();
    }
}
