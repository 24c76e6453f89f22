/*
 * Shows a workout's track on a mapsforge map next to a chart of elevation, or of mean speed when
 * the track has no altitude range; a point selected in the chart is marked on the map and its
 * values fill a facts table. applyDisplayScale adds the track and highlight polylines and builds
 * trackPoints and the ascending distances array. onMapReady zooms the map to the track bounds.
 * refreshPosition fills the chart and the facts-table labels. The chart listener reads trackPoints
 * and distances, binary-searches the selected x for a track-point index, draws a short corridor
 * around that point in the highlight line and calls fillStatsRow, which formats one value per
 * labelled column.
 */
package app.mapsforge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.data.LinearScale;
import app.data.SensorType2;
import app.data.UnitConverter;
import app.data.Workout;
import app.data.WorkoutPrefs;
import app.datepicker.FactsTableLayout;
import app.datepicker.ValueFormatter;
import app.export.Bounds;
import app.export.CalculatedStats;
import app.export.TrackData;
import app.export.TrackPoint;
import app.export.TrackStats;
import app.ride.muddle.OptimizerConfig;
import app.ride.muddle.SegmentStats;
import app.ride.muddle.TrackMetrics;
import app.workout.support.UnitsFormatter;
import app.workout.support.WorkoutLoader;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.mapsforge.FullScreenTrackActivity;

import i.v.v;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.IMapViewPosition;
import org.myworkouts.R;

/**
 * A mapsforge fragment showing an elevation chart for a given
 * workout.
 *
 */
public class ElevationChartFragment extends AbstractMapFragment {

    // Log-Tag
    private static final String TAG = "myworkouts-TVF";

    /**
     * Bundle key under which the workout id is kept across recreation, so onActivityCreated can
     * reload the workout through WorkoutLoader.
     */
    private static final String STATE_WORKOUT_ID = "STATE_WORKOUT_ID";

    /** The workout we want to show on the map */
    public Workout workoutData = null;

    /**
     * trackPaint draws the whole track and highlightPaint the corridor around the selected point;
     * both are rebuilt in applyDisplayScale.
     */
    public Paint trackPaint, highlightPaint;

    /**
     * trackLine holds every track point, while highlightLine's points are replaced on each chart
     * selection.
     */
    public Polyline trackLine, highlightLine;

    /**
     * Helpers that are created once in initHelpers() and reused afterwards.
     */
    public ValueFormatter formatter;

    /**
     * Builds the unit converters and formats (speed, pace, vertical speed, temperature) that
     * fillStatsRow uses.
     */
    public UnitsFormatter unitSettings;

    /** reused list holding the highlighted part of the track */
    public List<LatLong> latLongs;
    /** the workout-track's location points of the active samples */
    public List<TrackPoint> trackPoints;

    /**
     * The chart x-values of the track points. A binarySearch on this array
     * finds the index of the TrackPoint selected in the chart.
     */
    public float[] distances;

    /**
     * Looked up in refreshPosition; setChartVisible dereferences it without a null check, so it
     * must be found before the menu toggle is used.
     */
    public LineChart elevationChart;

    /**
     * a facts-table showing the values of the selected track point.
     * <p>
     *     The variable <code>factsDivider</code> is only present in some layouts.
     */
    public FactsTableLayout factsTable;
    public View factsDivider;

    /**
     * String resource ids of the facts-table columns in display order, filled by refreshPosition;
     * a 0 entry ends the list for fillStatsRow.
     */
    public final int[] columnLabels = new int[6];

    /**
     * Index into trackPoints of the point last selected in the chart; 0 when the track has fewer
     * than three points.
     */
    public int selectedIndex = 0;

    /**
     * seekBarVisible is the user's show-chart choice, saved in onPause; chartHasData is set once
     * the chart received at least one entry, and the chart is shown only when both are true.
     */
    public boolean seekBarVisible, inFullScreen = false, chartHasData;
    /**
     * Static, so it counts fullscreen hints across all instances of this fragment; set to 10 to
     * stop further hints.
     */
    public static int hintShownCount = 0;

    @Override
    public int getLayoutId() {
        // A layout that holds the map, the elevation chart and, in some variants, the facts table
        // and its divider.
        return R.layout.fragment_mapsforge_w_chart_as_slider;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Only a positive id is reloaded; -1 is the default when no id was saved.
            long workoutId = savedInstanceState.getLong(STATE_WORKOUT_ID, -1);
            if (workoutId > 0) {
                workoutData = WorkoutLoader.instance.loadWorkout(workoutId);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // request the options menu callbacks
        setHasOptionsMenu(true);
        // Creates the formatters early so they exist before refreshPosition or the chart listener
        // need them.
        initHelpers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is stored; the workout itself is loaded again from it in onActivityCreated.
        if (workoutData != null) {
            outState.putLong(STATE_WORKOUT_ID, workoutData.id);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toggle item doubles as a marker that the menus were inflated, so repeated calls do
        // not add duplicate items.
        if (menu.findItem(R.id.mapsforge_toggle_seekbar) != null) {
            // the menu items were already added
            return;
        }
        inflater.inflate(R.menu.mapsforge_menu_choose_map, menu);
        inflater.inflate(R.menu.mapsforge_menu_toggle_slider, menu);
        // The fullscreen entry is left out when this fragment already runs in full screen.
        if (!inFullScreen) {
            inflater.inflate(R.menu.fullscreen_menu, menu);
        }
    }

    /**
     * Re-centers the MapView onto the track.
     */
    @Override
    public void onMapReady() {
        if (!hasTrack()) {
            return;
        }

        // Set before the bounds check, so the position counts as initialized even when the map is
        // not moved.
        positionInitialized = true;

        // The ext id of the last workout the map was zoomed to is kept in preferences, so the map
        // is zoomed to the bounds only when a different workout is shown, and not on every
        // map-ready callback.
        String extId = preferences.getString("workoutExtId", "-none-");
        IMapViewPosition position = mapView.getModel().mapViewPosition;
        if (!extId.equals(workoutData.extId) && workoutData.data.meta != null) {
            Bounds mapBounds = workoutData.data.meta.getBounds();
            double swLat = TrackPoint.e6ToDegrees(mapBounds.minLatE6);
            double swLon = TrackPoint.e6ToDegrees(mapBounds.minLonE6);
            double neLat = TrackPoint.e6ToDegrees(mapBounds.maxLatE6);
            double neLon = TrackPoint.e6ToDegrees(mapBounds.maxLonE6);
            final BoundingBox bbox = new BoundingBox(swLat, swLon, neLat, neLon);
            Dimension dimen = mapView.getDimension();
            LatLong center = bbox.getCenterPoint();
            // largest zoom level at which the whole bounding box fits into the view
            long mapSize = MercatorProjection.getMapSize((byte) 0, mapView.getModel().displayModel.getTileSize());
            // Width and height of the bounding box in pixels at zoom 0, divided by the view size:
            // the share of the view the track fills at zoom 0.
            double xFactor = Math.abs(MercatorProjection.longitudeToPixelX(bbox.maxLongitude, mapSize) - MercatorProjection.longitudeToPixelX(bbox.minLongitude, mapSize)) / dimen.width;
            double yFactor = Math.abs(MercatorProjection.latitudeToPixelY(bbox.maxLatitude, mapSize) - MercatorProjection.latitudeToPixelY(bbox.minLatitude, mapSize)) / dimen.height;
            // Each zoom level doubles the pixel size, so -log2 of the factor is how many levels
            // fit; for example factors 1/512 and 1/256 give 9 and 8, and the smaller, 8, is used
            // so both axes fit.
            double tmpZoom = Math.floor(Math.min(-Math.log(xFactor) / Math.log(2), -Math.log(yFactor) / Math.log(2)));
            // A single-point track gives a factor of 0, so -log(0) is positive infinity; that case
            // and any value above 127 clamp to Byte.MAX_VALUE, and negatives clamp to 0.
            byte zoom2 = tmpZoom < 0 ? 0 : tmpZoom > Byte.MAX_VALUE ? Byte.MAX_VALUE : (byte) tmpZoom;
            position.setMapPosition(new MapPosition(center, zoom2));
            preferences.putString("workoutExtId", workoutData.extId);
        }
    }

    @Override
    public void refreshPosition() {
        super.refreshPosition();
        View rootView = getView();
        if (rootView == null || !hasTrack()) {
            return;
        }
        // The formatters are needed for the chart entries built below.
        initHelpers();
        elevationChart = rootView.findViewById(R.id.elevation_chart);
        factsTable = rootView.findViewById(R.id.row_facts);
        factsDivider = rootView.findViewById(R.id.div_facts);
        // Defaults to showing the chart when the user has never toggled it.
        seekBarVisible = preferences.getBoolean("seekBarVisible", true);

        TrackStats trackStats = workoutData.data.meta;
        // Labels go into consecutive slots; the optional ones depend on which series are loaded.
        // With heart-rate and speed series both present, the first six slots are filled before the
        // env check, so that column is dropped.
        int cntExtras = 0;
        columnLabels[cntExtras++] = R.string.label_time_from_start;
        if (cntExtras < columnLabels.length && workoutData.isFullyLoaded()
        && workoutData.data.heartRateSeries != null) {
            columnLabels[cntExtras++] = R.string.wo_view_tab_heart_rate;
        }
        if (cntExtras < columnLabels.length && workoutData.isFullyLoaded()
                && workoutData.data.speedSeries != null) {
            columnLabels[cntExtras++] = R.string.wo_view_tab_cadence;
        }
        if (cntExtras < columnLabels.length) {
            columnLabels[cntExtras++] = R.string.label_speed;
        }
        if (cntExtras < columnLabels.length) {
            columnLabels[cntExtras++] = R.string.label_speed_vertical;
        }
        if (cntExtras < columnLabels.length) {
            columnLabels[cntExtras++] = R.string.label_slope;
        }
        if (cntExtras < columnLabels.length && workoutData.isFullyLoaded()
                && workoutData.data.cadenceSeries != null) {
            columnLabels[cntExtras++] = R.string.wo_view_tab_env;
        }
        if (factsTable != null) {
            for (int i = 0; i < columnLabels.length && i < factsTable.getColumnCount(); i++) {
                // Slots left at 0 keep the table's existing label.
                if (columnLabels[i] != 0) {
                    factsTable.setLabelRes(i, columnLabels[i]);
                }
            }
        }
        // Without bounds that carry an altitude range, the chart plots speed instead of elevation.
        final boolean hasAltitudes = trackStats != null
                && trackStats.getBounds() != null && trackStats.getBounds().hasAltitudeRange();

        elevationChart.setTouchEnabled(true);
        elevationChart.setScaleEnabled(true);

        Description desc = elevationChart.getDescription();
        desc.setText(getString(R.string.description_elevation_chart));
        desc.setTextColor(getResources().getColor(R.color.white));

        app.datepicker.ElevationChartFragment.SeriesType seriesType;
        int seriesTitleResId;
        TrackData tData = workoutData.data.getActiveSamples();

        if (hasAltitudes) {
            seriesType = app.datepicker.ElevationChartFragment.SeriesType.AltitudeRaw;
            seriesTitleResId = R.string.label_elevation_smoothed;
        } else {
            seriesType = app.datepicker.ElevationChartFragment.SeriesType.Speed;
            seriesTitleResId = R.string.label_speed_mean;
        }

        List<TrackPoint> tPoints = tData.getAllPoints();
        // Full screen with a divider uses a layout wide enough for twice as many chart entries.
        int entryCount = (inFullScreen && factsDivider != null) ? 5120 : 2560;
        List<Entry> entries = app.datepicker.ElevationChartFragment.buildEntries(tPoints, seriesType, unitSettings, entryCount);
        if (entries.size() > 0) {
            LineDataSet dataSet = new LineDataSet(entries, getString(seriesTitleResId));
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
            dataSet.setColor(getResources().getColor(R.color.colorAccent));

            LineData data = new LineData(dataSet);

            elevationChart.getAxisRight().setEnabled(false);

            elevationChart.getAxisLeft().setTextColor(Color.WHITE);
            elevationChart.getXAxis().setTextColor(Color.WHITE);

            elevationChart.getLegend().setEnabled(false);
            elevationChart.setData(data);

            elevationChart.setOnChartValueSelectedListener(valueSelectedListener);
            // With the listener flag set, MPAndroidChart calls onValueSelected for x 0, so the
            // facts table and highlight start at the first track point.
            elevationChart.highlightValue(0f, 0, true);
            elevationChart.invalidate();
            chartHasData = true;
        }
        // A chart with no entries stays hidden even when the user chose to show it.
        setChartVisible(seekBarVisible && chartHasData);
    }

    @Override
    public void applyDisplayScale() {
        super.applyDisplayScale();
        final Context ctx = getContext();
        Style tkStyle = Style.STROKE;
        int tkStroke = v.dpToPx(4, ctx);
        // Alpha 200 of 255 draws the track semi-transparent, so map features stay visible beneath
        // it.
        int tkColor  = Color.argb(200, 189, 16, 201);

        Style hlStyle = Style.STROKE;
        int hlStroke = v.dpToPx(5, ctx);
        int hlColor = AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.GREEN);

        trackPaint = v.overlayPaint(tkColor, tkStroke, tkStyle);
        highlightPaint = v.overlayPaint(hlColor, hlStroke, hlStyle);

        trackLine = new Polyline(trackPaint, AndroidGraphicFactory.INSTANCE);
        // Layers are drawn in list order, so adding the highlight after the track draws the
        // corridor on top of the track.
        mapView.getLayerManager().getLayers().add(trackLine);

        highlightLine = new Polyline(highlightPaint, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(highlightLine);

        // Both polylines exist even without a track; trackPoints and distances then stay unset,
        // and the chart listener returns early because trackPoints is null.
        if (!hasTrack()) {
            Toast.makeText(getContext(), R.string.toast_no_track_present, Toast.LENGTH_LONG).show();
            return;
        }
        // Chart, map line and distances all use the active samples, so a chart x maps to the same
        // track points drawn on the map.
        TrackData tData = workoutData.data.getActiveSamples();
        TrackMetrics stats = tData.stats;
        if (stats == null) {
            CalculatedStats stat = new CalculatedStats();
            stat.calculate(tData, new OptimizerConfig(), false);
        }
        this.trackPoints = tData.getAllPoints();

        // distances holds totalDistance in track order and must stay ascending for the
        // binarySearch in valueSelectedListener.
        this.distances = new float[trackPoints.size()];
        List<LatLong> latLongs = new ArrayList<>(this.trackPoints.size());
        for (TrackPoint point : this.trackPoints) {
            latLongs.add(new LatLong(point.getLatitude(), point.getLongitude()));
        }

        if (!latLongs.isEmpty()) {
            this.trackLine.getLatLongs().addAll(latLongs);

            int index = 0;
            // Points without altitude data repeat the previous distance, and a first point without
            // it keeps 0; for example 0, 12.5, (none), 30 gives 0, 12.5, 12.5, 30, and
            // binarySearch on equal values may return either index.
            for (TrackPoint trackPoint : trackPoints) {
                if (trackPoint.altitudeData != null) {
                    distances[index] = (float) trackPoint.altitudeData.totalDistance;
                } else if (index > 0) {
                    distances[index] = distances[index - 1];
                }
                index++;
            }
        }
    }

    public boolean hasTrack() {
        // Only the raw samples are checked; other methods also read data.meta and the active
        // samples.
        return workoutData != null && workoutData.data != null && workoutData.data.rawSamples != null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem viewItem = menu.findItem(R.id.mapsforge_toggle_seekbar);
        if (viewItem != null) {
            // Keeps the checkbox in line with seekBarVisible, which may have been loaded from
            // preferences.
            viewItem.setChecked(seekBarVisible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mapsforge_toggle_seekbar) {
            seekBarVisible = !seekBarVisible;
            item.setChecked(seekBarVisible);
            // Toggling shows nothing while the chart has no data, but the choice is kept and saved
            // in onPause.
            setChartVisible(seekBarVisible && chartHasData);
            return true;
        } else if (itemId == R.id.workout_fullscreen) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent detailsIntent = new Intent(activity, FullScreenTrackActivity.class);
                // Only the id is passed; the full-screen activity loads the workout itself.
                detailsIntent.putExtra("PARAM_WORKOUT_ID", workoutData.id);
                activity.startActivity(detailsIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setChartVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        elevationChart.setVisibility(visibility);
        // When the layout has a divider, the divider is hidden with the chart and the table is
        // left as it is.
        if (factsDivider != null) {
            factsDivider.setVisibility(visibility);
        } else if (factsTable != null) {
            // without a divider the table itself is shown or hidden
            factsTable.setVisibility(visibility);
        }
    }

    @Override
    public void onPause() {
        // Saved before super.onPause so refreshPosition restores the same chart visibility next
        // time.
        preferences.putBoolean("seekBarVisible", seekBarVisible);
        super.onPause();
    }

    @Override
    public MapPosition getInitialPosition() {
        // No fixed start position is supplied; onMapReady positions the map from the track bounds
        // instead.
        return null;
    }

    public final void initHelpers() {
        // All three helpers are recreated together when any of them is missing; latLongs is the
        // list reused by highlightPathInMap.
        if (formatter == null || unitSettings == null || latLongs == null) {
            final MyWorkoutsApp app = MyWorkoutsApp.instance;
            WorkoutPrefs workoutPrefs = app.createSettings();
            formatter = new ValueFormatter(getContext(), workoutPrefs, null);
            unitSettings = new UnitsFormatter(workoutPrefs);
            latLongs = new ArrayList<>(10);
        }
    }

    /**
     * Fills the facts table with the values of the track point at selectedIndex.
     */
    public static void fillStatsRow(ElevationChartFragment that, int selectedIndex) {
        if (that.factsTable == null) {
            return;
        }

        that.initHelpers();
        // altitudeData may be null for some points; the slope, speed-fallback and vertical-speed
        // columns read it without a check.
        TrackPoint trackPoint = that.trackPoints.get(selectedIndex);
        SegmentStats segmentStats = trackPoint.altitudeData;

        for (int i = 0; i < that.columnLabels.length && i < that.factsTable.getColumnCount(); i++) {
            int resId = that.columnLabels[i];
            if (resId == 0) {
                break;
            }

            switch (resId) {
                case R.string.label_slope:
                    // The curvature value is formatted with a threshold of 100 and shown with a
                    // percent sign.
                    String unitValue = that.formatter.formatWithThreshold((float) segmentStats.curvature, 100);
                    that.factsTable.setValueWithUnit(i, unitValue, "%");
                    break;
                case R.string.label_speed:
                    unitValue = that.formatter.getSpeedUnit();
                    Short speed;
                    LinearScale factor;
                    // Speed comes from the first available source: SDM speed with the pace format
                    // when the pressure series is loaded, else bike speed with the speed format
                    // when the temperature series is loaded, else the segment's altitudeChange
                    // rounded to hundredths and converted; missing sensor values are passed as -1.
                    if (that.workoutData.isFullyLoaded()
                        && that.workoutData.data.pressureSeries != null) {
                        speed = that.workoutData.valueAt(SensorType2.SDM_SPEED, trackPoint.timestamp);
                        factor = that.unitSettings.getPaceFormat();
                        that.factsTable.setValueWithUnit(i, that.formatter.formatShortValue(speed != null ? speed : (short) -1, factor), unitValue);
                        break;
                    } else if (that.workoutData.isFullyLoaded()
                            && that.workoutData.data.temperatureSeries != null) {
                        speed = that.workoutData.valueAt(SensorType2.BIKE_SPEED, trackPoint.timestamp);
                        factor = that.unitSettings.getSpeedFormat();
                        that.factsTable.setValueWithUnit(i, that.formatter.formatShortValue(speed != null ? speed : (short) -1, factor), unitValue);
                        break;
                    }
                    UnitConverter converter = that.unitSettings.getSpeedUnit();
                    double hundredthsSpeed = TrackMetrics.toHundredths(segmentStats.altitudeChange);
                    that.factsTable.setValueWithUnit(i, that.formatter.formatConverted(hundredthsSpeed, converter), unitValue);
                    break;
                case R.string.label_speed_vertical:
                    converter = that.unitSettings.getVerticalSpeedUnit();
                    // NaN shows the no-data text; otherwise 12.34 uses the one-decimal format and
                    // 250.0 the integer format.
                    double convertedValue = converter.convert(TrackMetrics.roundToHundredths(segmentStats.smoothedSpeed));
                    // values below 100 use a different number format than larger ones
                    String verticalText = !Double.isNaN(convertedValue)
                            ? (Math.abs(convertedValue) < 100.0 ? that.formatter.oneDecimalFormat : that.formatter.integerFormat).format(convertedValue)
                            : that.formatter.noDataText;
                    that.factsTable.setValueWithUnit(i, verticalText, that.formatter.getVerticalSpeedUnit());
                    break;
                case R.string.wo_view_tab_env:
                    Short shortValue = that.workoutData.valueAt(SensorType2.ENV, trackPoint.timestamp);
                    factor = that.unitSettings.getTemperatureFormat();
                    unitValue = that.formatter.getTemperatureUnit();
                    // A missing temperature sample is passed on as -1 for the formatter to handle.
                    that.factsTable.setValueWithUnit(i, that.formatter.formatShortValue(shortValue != null ? shortValue : (short) -1, factor), unitValue);
                    break;
                case R.string.wo_view_tab_cadence:
                    Short cadence = that.workoutData.valueAt(SensorType2.CAD,
                                                         trackPoint.timestamp);
                    unitValue = that.formatter.getCadenceUnit();
                    // A missing cadence sample is formatted as -1.0.
                    that.factsTable.setValueWithUnit(i, that.formatter.formatFloat(cadence == null ? -1.0F : cadence.shortValue()), unitValue);
                    break;
                case R.string.wo_view_tab_heart_rate:
                    String hrm;
                    Short value = that.workoutData.valueAt(SensorType2.HRM, trackPoint.timestamp);
                    if (value != null) {
                        hrm = value.toString();
                    } else {
                        // A missing heart-rate sample shows the no-sensor-data text instead of a
                        // number.
                        hrm = that.getString(R.string.noSensorData);
                    }
                    unitValue = that.formatter.getHeartRateUnit();
                    that.factsTable.setValueWithUnit(i, hrm, unitValue);
                    break;
                case R.string.label_time_from_start:
                    // Elapsed time is measured from the first active track point, not from the
                    // workout start.
                    long tSelected = trackPoint.timestamp - that.trackPoints.get(0).timestamp;
                    that.factsTable.setValueText(i, that.formatter.formatElapsed(tSelected));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a chart selection to a track point and updates the highlight, the map centre and the
     * facts table; the programmatic highlight in refreshPosition also goes through it.
     */
    public final OnChartValueSelectedListener valueSelectedListener = new OnChartValueSelectedListener() {
        // errorLogged limits logging to the first failure; tapCount counts selections for this
        // listener, so the fullscreen hint fires on the second one.
        public boolean errorLogged;
        public int tapCount;

        @Override
        public void onValueSelected(com.github.mikephil.charting.data.Entry entry, Highlight highlight) {
            float x = entry.getX();
            // Reset first, so a track with fewer than three points selects index 0.
            selectedIndex = 0;

            if (trackPoints != null && trackPoints.size() >= 3) {
                int positionToDisplay = Arrays.binarySearch(distances, x);
                if (positionToDisplay < 0) {
                    // For a missed key, binarySearch returns -(insertionPoint) - 1, so the
                    // insertion point is recovered. For example, x between distances[3] and
                    // distances[4] returns -5, so index 4 is used.
                    positionToDisplay = -positionToDisplay - 1;
                }
                // An x beyond the last distance yields insertion point size, which is clamped to
                // the last point.
                if (positionToDisplay >= trackPoints.size()) {
                    positionToDisplay = trackPoints.size() - 1;
                }
                selectedIndex = positionToDisplay;
            }

            // highlight the selected part of the track on the map
            final List<LatLong> hare = highlightPathInMap(selectedIndex, 7);
            // null means fewer than three track points, so nothing is highlighted and the facts
            // table stays unchanged.
            if (hare == null) {
                return;
            }
            highlightLine.getLatLongs().clear();
            // hare is the reused latLongs list, so its points are copied into the polyline before
            // the next selection clears it.
            highlightLine.getLatLongs().addAll(hare);
            highlightLine.requestRedraw();

            // The middle of the corridor, which differs from the selected point when the window is
            // cut off at either end of the track.
            LatLong centerLatLong = hare.get(hare.size() / 2);
            // The map is recentred only when that point has left the visible area, so small moves
            // do not shift the map.
            if (!mapView.getBoundingBox().contains(centerLatLong)) {
                mapView.setCenter(centerLatLong);
            }

            try {
                fillStatsRow(ElevationChartFragment.this, selectedIndex);
                // The hint shows on the second selection and at most three times in total; in full
                // screen with a divider the counter jumps to 10 and no hint shows.
                if (++tapCount == 2) {
                    // hint to use the full-screen view, shown at most a few times
                    if (hintShownCount < 3) {
                        if (inFullScreen && factsDivider != null) {
                            hintShownCount = 10;
                        } else {
                            Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(activity,
                                        R.string.hint_use_fullscreen_landscape_to_better_analyze,
                                        hintShownCount == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                                hintShownCount++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (!errorLogged) {
                    Log.e(TAG, "sDAP e=" + e);
                    errorLogged = true;
                }
            }
        }

        @Override
        public void onNothingSelected() {
            // NOP
        }
    };

    /**
     * Computes the corridor around loc
     * @param loc The index of the track point in the middle of the corridor
     * @param stepsForward upper limit for the number of track points in the corridor
     */
    private List<LatLong> highlightPathInMap(int loc, int stepsForward) {
        // Same minimum size as in the listener, which treats the null as nothing to draw.
        if (trackPoints == null || trackPoints.size() < 3) {
            return null;
        }

        // One percent of the track, clamped between 2 and stepsForward: 1000 points give 10,
        // clamped to 7, so indices loc-3 to loc+3 are used; 150 points give 1, raised to 2, so
        // loc-1 to loc+1.
        int step = trackPoints.size() / 100;
        if (step < 2) {
            step = 2;
        } else if (step > stepsForward) {
            step = stepsForward;
        }

        int positionToShow = loc;

        int maxId = trackPoints.size() - 1;
        // startId is the upper bound and endId the lower one, each clamped to the valid index
        // range.
        int startId = Math.min(maxId, positionToShow + step / 2);
        int endId = Math.max(0, positionToShow - step / 2);
        initHelpers();
        // The shared list is cleared and refilled, so the returned list is valid only until the
        // next call.
        latLongs.clear();
        for (int i = endId; i <= startId; i++) {
            TrackPoint trackPoint = trackPoints.get(i);
            LatLong latLong = new org.mapsforge.core.model.LatLong(
                    trackPoint.getLatitude(), trackPoint.getLongitude());
            latLongs.add(latLong);
        }
        return latLongs;
    }

}
