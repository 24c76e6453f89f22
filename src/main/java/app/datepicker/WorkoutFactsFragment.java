/*
 * Renders the facts screen for one workout. Each resume fills the header (level, date, time,
 * duration, note) and then binds separate sections: track, heart rate, cadence, two speed sensors,
 * calories, environment and an external activity link. Each section is hidden when its data is
 * absent. The workout and bindHistogram come from HistogramFragment. Preferences are read in
 * onCreate, while the ValueFormatter and UnitsFormatter are built once on the first onResume and
 * then reused by every bind method. Each section is bound inside its own try block, and the
 * alternating row coloring runs last because it depends on which sections ended up visible.
 */
package app.datepicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.workout.support.UnitsFormatter;
import app.workout.support.ZoneResourceIds;
import app.data.BioData;
import app.data.HistogramData;
import app.data.LinearScale;
import app.data.Sample;
import app.data.SampleHistogram;
import app.data.SensorType2;
import app.data.Units;
import app.data.UnitConverter;
import app.data.WorkoutData;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.data.ZoneBounds;
import app.data.ZoneHistogram;
import app.data.ColorPreset;
import app.export.TrackStats;
import app.util.StringUtils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.view.FrequencyHistogramView;
import com.goebl.myworkouts.view.ZoneStatisticView;

import org.myworkouts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to the ValueFormatter as its RefreshListener, so onRefresh is the callback that
 * formatter is given.
 */
public class WorkoutFactsFragment extends HistogramFragment implements ValueFormatter.RefreshListener {

    /**
     * Set once in onCreate and handed to both formatters; later resumes reuse it rather than
     * reading the settings again.
     */
    public WorkoutPrefs preferences;
    /**
     * Stays null until the first onResume, which is how onResume tells a first resume from a later
     * one; onRefresh does nothing while it is null.
     */
    public ValueFormatter formatter;
    /**
     * Created in the same step as formatter, so every bind method can rely on both being set once
     * onResume has run.
     */
    public UnitsFormatter unitSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The formatter and UnitsFormatter built in onResume read these preferences, so they must be set
        // before onResume runs.
        this.preferences = MyWorkoutsApp.instance.createSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wo_facts, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume both formatters are built from the same preferences; on later ones
        // the existing formatter is kept and only the type header is refreshed.
        if (formatter == null) {
            formatter = new ValueFormatter(this.getContext(), preferences, this);
            unitSettings = new UnitsFormatter(preferences);
        } else {
            onRefresh();
        }

        // Every binder below looks up views through getView, so nothing is bound until the view
        // exists.
        if (this.getView() != null) {
            try {
                // workout.level is used directly as an index into formatter.summaries.levels; an
                // index outside that array throws, and the catch below logs it, leaving the later
                // header fields unset.
                formatter.bindZoneView(getView().findViewById(R.id.wo_level), workout.level);
                setFallbackText(R.id.wo_level_name, formatter.summaries.levels[workout.level].name);
                setFallbackText(R.id.wo_exec_date, formatter.formatRelativeTime(workout.execDate));
                setFallbackText(R.id.wo_exec_time, DateUtils.formatDateTime(formatter.context, workout.execDate, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME));
                setFallbackText(R.id.wo_duration, formatter.formatDuration(workout.duration, true));
                // When i.v.v.isNotEmpty returns false for the note, the whole note section is hidden
                // instead of showing an empty text.
                if (i.v.v.isNotEmpty(workout.note)) {
                    setFallbackText(R.id.edit_wo_item_note, workout.note);
                } else {
                    hideView(R.id.section_note);
                }
            } catch (Exception e) {
                StringUtils.logErrorException("render core values failed e=", e, "mw-WoVwFr", e);
            }

            // Each section has its own try so an exception in one section is logged under its own
            // tag text and the following sections still render.
            try {
                bindTrackFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderTrack failed e=", e, "mw-WoVwFr", e);
            }

            try {
                bindHrmFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderHrm failed e=", e, "mw-WoVwFr", e);
            }

            try {
                bindCadenceFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderCad failed e=", e, "mw-WoVwFr", e);
            }

            try {
                bindSdmSpeedFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderSdmSpeed failed e=", e, "mw-WoVwFr", e);
            }

            try {
                bindBikeSpeedFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderBikeSpeed failed e=", e, "mw-WoVwFr", e);
            }

            try {
                bindCalorieFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderBio failed e=", e, "mw-WoVwFr", e);
            }

            try {
                bindEnvFacts(getView());
            } catch (Exception e) {
                StringUtils.logErrorException("renderEnv failed e=", e, "mw-WoVwFr", e);
            }

            // The third-party link section is handled last among the sections, so it is already
            // shown or hidden when the row coloring below counts visible children.
            try {
                // When i.v.v.stravaActivityId returns null, the whole third-party link section is hidden.
                final Long stravaId = i.v.v.stravaActivityId(workout);
                if (null == stravaId) {
                    hideView(R.id.partial_facts_3rd_party_links);
                } else {
                    View viewOnStrava = getView().findViewById(R.id.view_on_strava);
                    viewOnStrava.setVisibility(stravaId == null ? View.GONE : View.VISIBLE);
                    // The click handler captures the final id, so a later call to onResume installs a
                    // new handler rather than changing this one.
                    viewOnStrava.setOnClickListener(v -> openStrava(stravaId));
                }
            } catch (Exception e) {
                StringUtils.logErrorException("render3rdPartyLinks failed e=", e, "mw-WoVwFr", e);
            }

            // Coloring runs after every section has been bound or hidden, because the alternation
            // depends on which children are visible at this point.
            Context ctx = this.getContext();
            if (ctx != null) {
                ViewGroup cv = getView().findViewById(R.id.container);
                boolean doAlternateColoring = true;
                // Children before index 2 are never recolored. Only visible children take part, so
                // with children 2 visible, 3 gone, 4 visible and 5 visible, children 2 and 5 get
                // colorPrimary and child 4 is left unchanged.
                for (int ix = 2; ix < cv.getChildCount(); ix++) {
                    View child = cv.getChildAt(ix);
                    if (child.getVisibility() == View.VISIBLE) {
                        if (doAlternateColoring)
                            child.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                        // XOR with true flips the flag after each visible child, so coloring
                        // applies to every second visible row starting with the first.
                        doAlternateColoring ^= true;
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Does nothing unless the view exists, the formatter has been built and formatter.loading
        // is true, so an early callback cannot touch missing views.
        if (this.getView() != null && formatter != null && formatter.loading) {
            formatter.bindSensorView(this.getView().findViewById(R.id.wo_type), workout.type);
            TextView tv = this.getView().findViewById(R.id.wo_type_name);
            // When no ColorPreset is registered for the workout type, the name text is set to null
            // and so cleared.
            ColorPreset wr = formatter.sensorReadings.get(workout.type);
            tv.setText(wr != null ? wr.name : null);
        }
    }

    /**
     * Fills the track section from the sample statistics in workout.data.meta, which is read only
     * when workout.hasSamples() is true. Without samples, a reduced first row is built from
     * workout.avgHeartRate and workout.maxHeartRate. The section is hidden completely when both of
     * those are null.
     */
    public final void bindTrackFacts(View view) {
        TrackStats track = workout.hasSamples() ? workout.data.meta : null;

        if (track == null) {
            Integer avgHeartRate = workout.avgHeartRate;
            Integer maxHeartRate = workout.maxHeartRate;

            if (avgHeartRate == null && maxHeartRate == null) {
                hideView(R.id.partial_facts_track);
            } else {
                FactsTableLayout row;

                // Fallback path without samples: only row_track1 is filled, and a null value among
                // the two is shown as 0.
                row = (FactsTableLayout) view.findViewById(R.id.row_track1);
                row.setLabelRes(0, R.string.label_distance);
                String[] df = formatter.formatDistance(avgHeartRate != null ? avgHeartRate : 0);
                row.setValueWithUnit(0, df[0], df[1]);


                UnitConverter ascentUnit = unitSettings.getAscentUnit();
                row.setLabelRes(1, R.string.label_incline);
                row.setValueWithUnit(1, formatter.formatConvertedNonNegative(maxHeartRate != null ? maxHeartRate : 0, ascentUnit), formatter.getPowerUnit());

                // Rows 2 to 10 and the elevation chart are hidden in the fallback path because
                // they need the sample statistics.
                for (int rowId : new int[]{R.id.row_track2, R.id.row_track3, R.id.row_track4, R.id.row_track5, R.id.row_track6, R.id.row_track7, R.id.row_track8, R.id.row_track9, R.id.row_track10, R.id.elevation_chart}) {
                    View rowView = view.findViewById(rowId);
                    rowView.setVisibility(View.GONE);
                }
            }
        } else {

            FactsTableLayout row;

            row = (FactsTableLayout) view.findViewById(R.id.row_track1);
            row.setLabelRes(0, R.string.label_distance);
            Integer avgHeartRate = workout.avgHeartRate;
            // A non-null workout.avgHeartRate takes precedence here over the distance from the
            // track statistics; the same pattern applies to maxHeartRate in row_track5.
            String[] df = formatter.formatDistance(avgHeartRate != null ? avgHeartRate : track.getDistance());
            row.setValueWithUnit(0, df[0], df[1]);
            row.setLabelRes(1, R.string.label_duration_moving);
            // The moving duration comes from the track statistics and is passed to
            // formatDurationMillis.
            row.setValueText(1, formatter.formatDurationMillis(track.getDuration()));


            UnitConverter speedUnit = unitSettings.getSpeedUnit();
            row = (FactsTableLayout) view.findViewById(R.id.row_track2);
            row.setLabelRes(0, R.string.label_speed);
            row.setValueWithUnit(0, formatter.formatConverted(track.getSpeed(), speedUnit), formatter.getSpeedUnit());
            row.setLabelRes(1, R.string.label_speed_moving);
            row.setValueWithUnit(1, formatter.formatConverted(track.getSpeedMoving(), speedUnit), formatter.getSpeedUnit());

            row = (FactsTableLayout) view.findViewById(R.id.row_track3);
            row.setLabelRes(0, R.string.label_speed_max);
            row.setValueWithUnit(0, formatter.formatConverted(track.getMaxSpeed(), speedUnit), formatter.getSpeedUnit());

            row = (FactsTableLayout) view.findViewById(R.id.row_track4);
            row.setLabelRes(0, R.string.label_pace);
            // Pace is derived by formatPace from the same speed values shown in row_track2, so
            // both rows always come from one source.
            row.setValueWithUnit(0, formatter.formatPace(track.getSpeed()), formatter.getPaceUnit());
            row.setLabelRes(1, R.string.label_pace_moving);
            row.setValueWithUnit(1, formatter.formatPace(track.getSpeedMoving()), formatter.getPaceUnit());


            UnitConverter altitudeUnit = unitSettings.getAltitudeUnit();
            UnitConverter ascentUnit = unitSettings.getAscentUnit();
            row = (FactsTableLayout) view.findViewById(R.id.row_track5);
            // Each optional row below is hidden when both of its values are exactly zero. For
            // example, incline down 0 with incline 35 still shows the row, including the zero.
            if (track.getInclineDown() == 0 && track.getIncline() == 0) {
                row.setVisibility(View.GONE);
            } else {
                row.setLabelRes(0, R.string.label_incline_down);
                row.setValueWithUnit(0, formatter.formatConvertedNonNegative(track.getInclineDown(), ascentUnit), formatter.getPowerUnit());
                row.setLabelRes(1, R.string.label_incline);
                Integer maxHeartRate = workout.maxHeartRate;
                row.setValueWithUnit(1, formatter.formatConvertedNonNegative(maxHeartRate != null ? maxHeartRate : track.getIncline(), ascentUnit), formatter.getPowerUnit());
            }


            row = (FactsTableLayout) view.findViewById(R.id.row_track6);
            // The altitude row and the elevation chart below share the same hasAltitudeRange test,
            // so they are always shown or hidden together.
            if (!track.getBounds().hasAltitudeRange()) {
                row.setVisibility(View.GONE);
            } else {
                row.setLabelRes(0, R.string.label_altitude_min);
                row.setValueWithUnit(0, formatter.formatConvertedValue(track.getMinAltitude(), altitudeUnit), formatter.context.getString(formatter.settings.getAltitudeUnitResId()));
                row.setLabelRes(1, R.string.label_altitude_max);
                row.setValueWithUnit(1, formatter.formatConvertedValue(track.getMaxAltitude(), altitudeUnit), formatter.context.getString(formatter.settings.getAltitudeUnitResId()));
            }

            row = (FactsTableLayout) view.findViewById(R.id.row_track7);

            if (track.getAvgSpeedVUp() == 0 && track.getAvgSpeedVDown() == 0) {
                row.setVisibility(View.GONE);
            } else {
                row.setLabelRes(0, R.string.label_speed_v_avg_up);
                row.setValueWithUnit(0, formatter.formatSlope(track.getAvgSpeedVUp()), formatter.getVerticalSpeedUnit());
                row.setLabelRes(1, R.string.label_speed_v_avg_down);
                row.setValueWithUnit(1, formatter.formatSlope(track.getAvgSpeedVDown()), formatter.getVerticalSpeedUnit());
            }

            row = (FactsTableLayout) view.findViewById(R.id.row_track8);

            if (track.getMaxSpeedVUp() == 0 && track.getMaxSpeedVDown() == 0) {
                row.setVisibility(View.GONE);
            } else {
                row.setLabelRes(0, R.string.label_speed_v_max_up);
                row.setValueWithUnit(0, formatter.formatSlope(track.getMaxSpeedVUp()), formatter.getVerticalSpeedUnit());
                row.setLabelRes(1, R.string.label_speed_v_max_down);
                row.setValueWithUnit(1, formatter.formatSlope(track.getMaxSpeedVDown()), formatter.getVerticalSpeedUnit());
            }

            row = (FactsTableLayout) view.findViewById(R.id.row_track9);
            if (track.getAvgSlopeUp() == 0 && track.getAvgSlopeDown() == 0) {
                row.setVisibility(View.GONE);
            } else {
                row.setLabelRes(0, R.string.label_slope_avg_up);
                // Slopes are formatted by formatTenths and get a literal "%" unit rather than a
                // unit from the settings.
                row.setValueWithUnit(0, formatter.formatTenths(track.getAvgSlopeUp()), "%");
                row.setLabelRes(1, R.string.label_slope_avg_down);
                row.setValueWithUnit(1, formatter.formatTenths(track.getAvgSlopeDown()), "%");
            }

            row = (FactsTableLayout) view.findViewById(R.id.row_track10);
            if (track.getMaxSlopeUp() == 0 && track.getMaxSlopeDown() == 0) {
                row.setVisibility(View.GONE);
            } else {
                row.setLabelRes(0, R.string.label_slope_max_up);
                row.setValueWithUnit(0, formatter.formatTenths(track.getMaxSlopeUp()), "%");
                row.setLabelRes(1, R.string.label_slope_max_down);
                row.setValueWithUnit(1, formatter.formatTenths(track.getMaxSlopeDown()), "%");
            }

            LineChart elevationChart = view.findViewById(R.id.elevation_chart);
            // With an altitude range, the line chart is shown and the altitude histogram is
            // hidden. Without one, the chart is hidden too, and the histogram lookup is
            // null-checked because the layout may lack that view.
            if (track.getBounds().hasAltitudeRange()) {
                View histo = view.findViewById(R.id.altitude_histogram);
                histo.setVisibility(View.GONE);

                elevationChart.setTouchEnabled(true);
                elevationChart.setScaleEnabled(true);
                elevationChart.getDescription().setText(getString(R.string.description_elevation_chart));
                elevationChart.getDescription().setTextColor(this.getResources().getColor(R.color.white));

                // The entries come from every point of the active samples, converted by
                // ElevationChartFragment with this fragment's UnitsFormatter.
                List<Entry> entries = ElevationChartFragment.buildEntries(workout.data.getActiveSamples().getAllPoints(), ElevationChartFragment.SeriesType.AltitudeRaw, this.unitSettings, 160);

                LineDataSet dataSet = new LineDataSet(entries, getString(R.string.label_elevation_smoothed));
                dataSet.setDrawCircles(false);
                dataSet.setDrawValues(false);
                dataSet.setColor(this.getResources().getColor(R.color.colorAccent));
                LineData lineData2 = new LineData(dataSet);

                // Styling is applied before setData, and invalidate then forces a redraw with the
                // new data.
                elevationChart.getAxisRight().setEnabled(false);
                elevationChart.getAxisLeft().setTextColor(Color.WHITE);
                elevationChart.getXAxis().setTextColor(Color.WHITE);
                elevationChart.getLegend().setEnabled(false);
                elevationChart.setData(lineData2);
                elevationChart.invalidate();
            } else {
                elevationChart.setVisibility(View.GONE);
                View hv = view.findViewById(R.id.altitude_histogram);
                if (hv!= null) {
                    hv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Speed section from workout.data.pressureSeries, read only when the workout is fully loaded;
     * the section is hidden when that series is absent.
     */
    public final void bindSdmSpeedFacts(View view) {
        HistogramData histo = workout.isFullyLoaded() ? workout.data.pressureSeries : null;
        if (histo == null) {
            hideView(R.id.partial_facts_spd);
        } else {
            LinearScale speedScale = unitSettings.getPaceFormat();
            FactsTableLayout row = (FactsTableLayout) view.findViewById(R.id.row_spd1);
            String speedUnit = formatter.getSpeedUnit();

            row.setLabelRes(0, R.string.title_min);
            // In all histogram-based sections, startOffset is shown as the minimum, step as the
            // maximum and span as the average.
            row.setValueWithUnit(0, formatter.formatShortValue(histo.startOffset, speedScale), speedUnit);

            row.setLabelRes(1, R.string.title_max);
            row.setValueWithUnit(1, formatter.formatShortValue(histo.step, speedScale), speedUnit);

            row.setLabelRes(2, R.string.title_avg);
            row.setValueWithUnit(2, formatter.formatShortValue(histo.span, speedScale), speedUnit);
            // The bar histogram for this sensor type is drawn into the given view id by the
            // inherited bindHistogram.
            bindHistogram(SensorType2.SDM_SPEED, R.id.bar_histogram_speed);
        }
    }

    /**
     * Same layout as the speed section above, but fed from workout.data.temperatureSeries and
     * scaled with the speed format.
     */
    public final void bindBikeSpeedFacts(View view) {
        HistogramData histo = workout.isFullyLoaded() ? workout.data.temperatureSeries : null;
        if (histo == null) {
            hideView(R.id.partial_facts_bike_spd);
        } else {
            LinearScale speedScale = unitSettings.getSpeedFormat();
            FactsTableLayout row = (FactsTableLayout) view.findViewById(R.id.row_bike_spd1);
            String speedUnit = formatter.getSpeedUnit();

            row.setLabelRes(0, R.string.title_min);
            row.setValueWithUnit(0, formatter.formatShortValue(histo.startOffset, speedScale), speedUnit);

            row.setLabelRes(1, R.string.title_max);
            row.setValueWithUnit(1, formatter.formatShortValue(histo.step, speedScale), speedUnit);

            row.setLabelRes(2, R.string.title_avg);
            row.setValueWithUnit(2, formatter.formatShortValue(histo.span, speedScale), speedUnit);
            bindHistogram(SensorType2.BIKE_SPEED, R.id.bar_histogram_bike_speed);
        }
    }

    /**
     * Cadence section from workout.data.speedSeries. It shows min, max and average, then the
     * inherited histogram, then a frequency histogram built from the same counts.
     */
    public final void bindCadenceFacts(View view) {
        HistogramData histo = workout.isFullyLoaded() ? workout.data.speedSeries : null;
        if (histo == null) {
            hideView(R.id.partial_facts_cad);
        } else {
            FactsTableLayout row = (FactsTableLayout) view.findViewById(R.id.row_cad1);
            String unit = formatter.getCadenceUnit();
            row.setLabelRes(0, R.string.title_min);
            row.setValueWithUnit(0, formatter.formatFloat(histo.startOffset), unit);
            row.setLabelRes(1, R.string.title_max);
            row.setValueWithUnit(1, formatter.formatFloat(histo.step), unit);
            row.setLabelRes(2, R.string.title_avg);
            // The average uses its own unit string, cad_unit_avg, instead of the cadence unit used
            // for min and max.
            row.setValueWithUnit(2, formatter.formatFloat(histo.span), formatter.context.getString(R.string.cad_unit_avg));

            bindHistogram(SensorType2.CAD, R.id.cad_histogram);

            // specific code for frequencyHistogramCad
            SampleHistogram zoneStatistic = new SampleHistogram(histo.counts, histo.bounds, histo.startOffset);
            // Only when the histogram's baseIndex is 0 is the first bucket divided by 100 with
            // integer division, so a count of 2550 becomes 25. This happens before the histogram
            // is handed to the view.
            if (zoneStatistic.baseIndex == 0) {
                long[] indexedSamples = zoneStatistic.values;
                if (indexedSamples.length > 0) {
                    indexedSamples[0] = indexedSamples[0] / 100;
                }
            }

            FrequencyHistogramView frequencyHistogramView = view.findViewById(R.id.frequencyHistogramCad);
            frequencyHistogramView.setZoneStatistic(zoneStatistic);
        }
    }

    /**
     * Heart-rate section. Without a series, it only writes the average rating into the fallback
     * fields when the rating is positive. With a series, it fills the min/max/avg and target-zone
     * rows, two zone views, the histogram and a per-level bar chart.
     */
    public final void bindHrmFacts(View view) {
        HistogramData histo = workout.isFullyLoaded() ? workout.data.heartRateSeries : null;
        if (histo == null) {
            hideView(R.id.partial_facts_hrm);

            if (workout.rating > 0) {
                setFallbackText(R.id.fallback_title, getString(R.string.edit_wo_item_hr_avg));
                setFallbackText(R.id.fallback_value, formatter.formatPositiveFloat(workout.rating));
            }
        } else {
            // bind global values of histo (min / max / avg)
            FactsTableLayout row;

            // One SampleHistogram is shared by the time-in-zone value, the ZoneStatisticView and
            // the FrequencyHistogramView.
            SampleHistogram zones = new SampleHistogram(histo.counts, histo.bounds, histo.startOffset);

            // Group 1 is read as the target zone; when it is null the time in zone shows as 0.
            Sample targetZone = zones.groups[1];
            long timeInZone = targetZone == null ? 0 : targetZone.length;

            BioData bio = workout.bio;
            // A positive afterburn value replaces the fallback title and value with the
            // exponential TRIMP figure.
            if (bio != null && bio.afterburn > 0) {
                setFallbackText(R.id.fallback_title, getString(R.string.title_trimp_exp));
                setFallbackText(R.id.fallback_value, formatter.formatDouble(bio.afterburn));
            }

            row = (FactsTableLayout) view.findViewById(R.id.row_hr1);
            String minUnit = formatter.getHeartRateUnit();
            row.setLabelRes(0, R.string.title_min);
            row.setValueWithUnit(0, formatter.formatPositiveFloat(histo.startOffset), minUnit);
            row.setLabelRes(1, R.string.title_max);
            row.setValueWithUnit(1, formatter.formatPositiveFloat(histo.step), minUnit);
            row.setLabelRes(2, R.string.title_avg);
            // The average here comes from workout.rating, not from the histogram, with the
            // hr_unit_avg unit.
            row.setValueWithUnit(2, formatter.formatPositiveFloat(workout.rating), formatter.context.getString(R.string.hr_unit_avg));

            row = (FactsTableLayout) view.findViewById(R.id.row_hr2);
            row.setLabelRes(0, R.string.label_target_zone);
            // The lower and upper zone boundaries are cast to short before formatting and are
            // joined with ".." into one value, for example "120..150".
            row.setValueWithUnit(0, formatter.formatPositiveFloat((short) ZoneBounds.getLowerBoundary(histo.bounds)) + ".." + formatter.formatPositiveFloat((short) ZoneBounds.getUpperBoundary(histo.bounds)), minUnit);
            row.setLabelRes(1, R.string.title_time_in_zone);
            row.setValueText(1, formatter.formatDurationMillis(timeInZone));
            row.setLabelRes(2, R.string.title_hrm_avg_in_zone);
            // computeSummary must run before histo.ratio is read, because the ratio shown as the
            // in-zone average is taken right after it.
            histo.computeSummary();
            row.setValueWithUnit(2, formatter.formatPositiveFloat(histo.ratio), minUnit);


            ZoneStatisticView zoneStatisticView = view.findViewById(R.id.zone_statistic);
            zoneStatisticView.setZoneStatistic(zones);

            FrequencyHistogramView frequencyHistogramView = view.findViewById(R.id.frequencyHistogram);
            frequencyHistogramView.setZoneStatistic(zones);


            bindHistogram(SensorType2.HRM, R.id.hrm_histogram);

            // summary per wo LEVEL
            WorkoutLevels workoutLevels = MyWorkoutsApp.instance.getWorkoutLevels();
            // Both formatters are bound here so the bar chart can turn bar values into zone times
            // and x positions into level abbreviations.
            IValueFormatter valueFormatter = this::formatZoneTime;
            IAxisValueFormatter axisFormatter = (value, axis) -> zoneLabel(workoutLevels, value, axis);

            BarChart barChart = null;
            try {
                barChart = view.findViewById(R.id.zoneChart);

                PercentMarkerView mv = new PercentMarkerView(this.getContext(), R.layout.chart_simple_marker);
                barChart.setMarker(mv);
                ArrayList<BarEntry> entries = new ArrayList<>(6);

                // The workout's own intervals are preferred as zone thresholds; an empty or null
                // array falls back to the app-wide level thresholds.
                int[] hrTil = workout.intervals;
                if (hrTil == null || hrTil.length == 0) {
                    hrTil = workoutLevels.getHrTilValues();
                }
                // zoneStatistics stays null unless both workout.data and its heart-rate series
                // exist.
                ZoneHistogram zoneStatistics = null;
                WorkoutData data = workout.data;
                if (data != null) {
                    HistogramData hrHisto = data.heartRateSeries;
                    if (hrHisto != null) {
                        zoneStatistics = new ZoneHistogram(hrHisto.counts, hrTil, hrHisto.startOffset);
                    }
                }
                int[] percents = zoneStatistics.zonePercents;
                // Exactly six bars are built, so zonePercents and zones must hold at least six
                // entries, and workoutLevels.levels must cover indices 0 to 5 for the axis labels.
                for (int i = 0; i < 6; ++i) {
                    // Percents are divided by 10, so a stored 235 plots as 23.5. The zone's Sample
                    // is attached as entry data so formatZoneTime can print its length on the bar.
                    BarEntry e = new BarEntry(i, percents[i] / 10F, zoneStatistics.zones[i]);
                    entries.add(e);
                }

                BarDataSet dataSet = new BarDataSet(entries, "");
                // Bar colors come from ZoneResourceIds.zoneColorIds in order, so bar i gets the
                // i-th zone color.
                dataSet.setColors(ZoneResourceIds.zoneColorIds, this.getContext());
                dataSet.setValueTextSize(12);
                BarData barData = new BarData(dataSet);

                barData.setBarWidth(0.9f);
                barData.setValueTextColor(Color.WHITE);
                barData.setValueFormatter(valueFormatter);

                barChart.getAxisRight().setEnabled(false);
                YAxis leftAxis = barChart.getAxisLeft();
                leftAxis.setDrawLabels(true);
                leftAxis.setDrawAxisLine(false);
                leftAxis.setDrawGridLines(true);
                leftAxis.setDrawZeroLine(true);
                leftAxis.setTextColor(Color.WHITE);
                // The y axis starts at 0 so short bars are not cut off by automatic axis scaling.
                leftAxis.setAxisMinimum(0f);
                leftAxis.setValueFormatter(WorkoutFactsFragment::formatPercent);

                XAxis xAxisBottom = barChart.getXAxis();
                xAxisBottom.setTextColor(Color.WHITE);
                xAxisBottom.setValueFormatter(axisFormatter);
                xAxisBottom.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxisBottom.setDrawGridLines(false);
                xAxisBottom.setDrawAxisLine(false);

                barChart.getLegend().setEnabled(false);
                barChart.getDescription().setText("");
                barChart.setScaleEnabled(false);

                barChart.setData(barData);
                // setFitBars follows setData so the x range is fitted to the bars that were just
                // set.
                barChart.setFitBars(true);

                barChart.invalidate();
            } catch (Exception e) {
                // Any exception while building the chart is logged and the chart is hidden,
                // instead of leaving a partly configured chart on screen.
                Log.w("mw-WoVwFr", "showLevelBarChart failed e=" + e, e);
                if (barChart != null) {
                    barChart.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Axis label for percent values: whole numbers drop the decimal part, so 20.0 gives "20" and
     * 12.5 gives "12.5", each passed to StringUtils.appendTwo together with "%".
     */
    public static String formatPercent(float value, AxisBase baseAxis) {
        StringBuilder builder = new StringBuilder();
        int intValue = (int) value;
        return StringUtils.appendTwo(builder, value == intValue ? String.format("%d", intValue) : String.format("%s", value), "%");
    }

    /**
     * Bar value label: prints the attached zone Sample's length through formatElapsed instead of
     * the bar height, and uses 0 when no sample is attached.
     */
    public String formatZoneTime(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        Sample sample = (Sample) ((BarEntry) entry).getData();
        long ms = sample == null ? 0 : sample.length;
        return formatter.formatElapsed(ms);
    }

    /**
     * Maps an x position to a level abbreviation by truncating it to an int index, so 2.0 picks
     * levels[2].
     */
    public static String zoneLabel(WorkoutLevels workoutLevels, float value, com.github.mikephil.charting.components.AxisBase axisBase) {
        return workoutLevels.levels[(int) value].abbr;
    }

    /**
     * Calorie and body data section from workout.bio; the whole section is hidden when bio is
     * null.
     */
    public final void bindCalorieFacts(View view) {
        BioData bio = workout.bio;
        FactsTableLayout row;

        if (bio == null) {
            hideView(R.id.partial_facts_calories);
        } else {
            row = (FactsTableLayout) view.findViewById(R.id.row_cal1);
            String energyUnit = formatter.getEnergyUnit();
            // The net/gross row is shown only for positive net calories, while the remaining rows
            // are always filled when bio exists.
            if (bio.netCalories > 0) {
                row.setLabelRes(0, R.string.title_net_calories);
                row.setValueWithUnit(0, formatter.formatInt(bio.netCalories), energyUnit);
                row.setLabelRes(1, R.string.title_gross_calories);
                row.setValueWithUnit(1, formatter.formatInt(bio.grossCalories), energyUnit);
            } else {
                row.setVisibility(View.GONE);
            }

            row = (FactsTableLayout) view.findViewById(R.id.row_cal2);
            row.setLabelRes(0, R.string.title_vo2max);
            row.setValueWithUnit(0, formatter.formatSmartFloat(bio.vo2max), formatter.context.getString(R.string.unit_vo2max));
            row.setLabelRes(1, R.string.title_weight);

            double weight = bio.weight;
            // Ordinal 0 selects kilograms and ordinal 1 selects pounds. Any other value throws,
            // which ends this section at this point and leaves the log entry from onResume.
            int unitSystem = i.v.v.weightUnit(formatter.settings.settings.getUnitBodyWeight()).ordinal();
            UnitConverter weightConverter;
            if (unitSystem != 0) {
                if (unitSystem != 1) {
                    throw new IllegalStateException();
                }
                weightConverter = Units.kgToLb;
            } else {
                weightConverter = Units.identity;
            }
            // The conversion is applied before the validity check, but a NaN or non-positive raw
            // weight still shows noDataText instead of the converted number.
            double weightFormatted = weightConverter.convert(weight);
            String weightFormattedStr = Double.isNaN(weight) || weight <= 0 ? this.formatter.noDataText : formatter.formatDouble(weightFormatted);
            // The unit label is chosen by the same ordinal rule as the converter, so the number
            // and its unit always agree.
            int labelUnitSystem = i.v.v.weightUnit(formatter.settings.settings.getUnitBodyWeight()).ordinal();
            int weightUnitResId;
            if (labelUnitSystem != 0) {
                if (labelUnitSystem != 1) {
                    throw new IllegalStateException();
                }
                weightUnitResId = R.string.unit_weight_pounds;
            } else {
                weightUnitResId = R.string.unit_weight_kg;
            }
            row.setValueWithUnit(1, weightFormattedStr, formatter.context.getString(weightUnitResId));


            String energyUnit2 = formatter.context.getString(formatter.settings.getEnergyUnitResId());
            // The per-day unit wraps the configured energy unit into the unit_energy_per_day
            // format string, and both metabolic rates use it.
            String perDayUnit = formatter.context.getString(R.string.unit_energy_per_day, energyUnit2);


            row = (FactsTableLayout) view.findViewById(R.id.row_cal3);
            row.setLabelRes(0, R.string.label_basal_metabolic_rate);
            row.setValueWithUnit(0, formatter.formatInt(bio.basalMetabolic), perDayUnit);
            row.setLabelRes(1, R.string.label_resting_metabolic_rate);
            row.setValueWithUnit(1, formatter.formatInt(bio.restingMetabolic), perDayUnit);


            row = (FactsTableLayout) view.findViewById(R.id.row_cal4);
            String hrUnit = formatter.getHeartRateUnit();
            row.setLabelRes(0, R.string.label_hr_min);
            // rangeStart and rangeEnd are shown as the minimum and maximum heart rate of the bio
            // data.
            row.setValueWithUnit(0, formatter.formatPositiveFloat(bio.rangeStart), hrUnit);
            row.setLabelRes(1, R.string.label_hr_max);
            row.setValueWithUnit(1, formatter.formatPositiveFloat(bio.rangeEnd), hrUnit);
        }
    }

    /**
     * Environment section from workout.data.cadenceSeries, scaled with the temperature format and
     * shown with the temperature unit; hidden when the series is absent.
     */
    public final void bindEnvFacts(View view) {
        HistogramData histo = workout.isFullyLoaded() ? workout.data.cadenceSeries : null;

        if (histo == null) {
            hideView(R.id.partial_facts_env);
        } else {
            LinearScale histoFormat = unitSettings.getTemperatureFormat();

            FactsTableLayout row = (FactsTableLayout) view.findViewById(R.id.row_env1);
            String unit = formatter.getTemperatureUnit();
            row.setLabelRes(0, R.string.title_min);
            row.setValueWithUnit(0, formatter.formatShortValue(histo.startOffset, histoFormat), unit);
            row.setLabelRes(1, R.string.title_max);
            row.setValueWithUnit(1, formatter.formatShortValue(histo.step, histoFormat), unit);
            row.setLabelRes(2, R.string.title_avg);
            row.setValueWithUnit(2, formatter.formatShortValue(histo.span, histoFormat), unit);

            bindHistogram(SensorType2.ENV, R.id.env_histogram);
        }
    }

    /**
     * Needs a live view and an id that exists in it; unlike hideView there is no null check, so a
     * missing id throws into the caller's try block.
     */
    public final void setFallbackText(int fallbackTitle, CharSequence text) {
        TextView tv = this.getView().findViewById(fallbackTitle);
        tv.setText(text);
    }

    /**
     * Tolerates ids missing from the layout, so sections can be hidden even when a layout variant
     * lacks them.
     */
    public final void hideView(int resId) {
        View v = this.getView().findViewById(resId);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the activity page address by formatting the id as a decimal with %1$d and opens it
     * through an ACTION_VIEW intent.
     */
    public final void openStrava(Long stravaId) {
        String url = String.format("https://www.strava.com/activities/%1$d", stravaId);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the browser or app open in its own task rather than on top
        // of this one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Chart marker that shows the highlighted bar's y value as a percent. It is an inner class, so
     * each instance holds a reference to the fragment.
     */
    public class PercentMarkerView extends MarkerView {

        public final TextView contentView;
        public MPPointF offset;

        public PercentMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            contentView = findViewById(R.id.tvContent);
        }

        @Override
        public MPPointF getOffset() {
            // The offset is computed once from the marker's size, centered horizontally and placed
            // fully above the point, and then cached for all later highlights.
            if (offset == null) {
                MPPointF off = new MPPointF(-(getWidth() / 2F), -getHeight());
                offset = off;

            }
            return offset;
        }

        @Override
        public void refreshContent(com.github.mikephil.charting.data.Entry e, Highlight highlight) {
            // The raw float is printed with a "%" suffix, so a bar at 23.5 shows "23.5%".
            String text = e.getY() + "%";
            contentView.setText(text);

            // The superclass call comes after setting the text so the marker is measured and laid
            // out with the new content.
            super.refreshContent(e, highlight);
        }


    }
}
