/*
 * Builds a live sensor dashboard whose rows depend on which sensors the app preferences enable:
 * heart rate, cadence and speed. onCreateView adds the rows and clears viewsReady. A post from
 * onViewCreated later runs populateRows, which sets viewsReady again. updateValues and
 * updateStopwatch do nothing until then; after that they fill texts from sample histories and
 * invalidate the histograms. Horizontal flings on bar histograms are posted to EventBus, and the
 * menu item opens a full-screen activity.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.BioCalculator;
import app.data.PeakMetric;
import app.data.ProgressCalculator;
import app.data.RunningTimer;
import app.data.Sample;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.TimedSampleStats;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.data.Weighted;
import app.data.ZoneBounds;
import app.datepicker.FlingEvent;
import app.datepicker.FlingListener;
import app.datepicker.ValueFormatter;
import app.util.StringUtils;
import app.workout.support.ZoneColors;


import com.goebl.droidlib.view.CircledTextView;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.FullScreenTachoActivity;
import com.goebl.myworkouts.view.BarHistogramView;
import com.goebl.myworkouts.view.FrequencyHistogramView;
import com.goebl.myworkouts.view.LevelTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.myworkouts.R;

public class TachometerFragment extends BaseFragment {

    /**
     * Reused on each update: fillStats writes into it, and its length is shown as time in zone.
     */
    public final TimedSampleStats sampleBuffer = new TimedSampleStats();

    /**
     * Reloaded from app preferences in every onCreateView, and decides which rows are built.
     */
    public final WorkoutPrefs sensorSet = new WorkoutPrefs();
    public ZoneColors zoneColors;
    /**
     * Rebuilt in onCreateView from sensorSet and the workout levels, and turns heart rate plus a
     * time span into calories.
     */
    public BioCalculator energyCalc;
    /**
     * This span and smallSizeSpan are made in onCreate and applied to the unit part of energy
     * texts.
     */
    public ForegroundColorSpan mutedColorSpan;
    public RelativeSizeSpan smallSizeSpan;
    public ValueFormatter zoneRenderer;

    /**
     * Each histogram stays null when its sensor is disabled, which updateValues uses to skip that
     * section.
     */
    public BarHistogramView hrmHistogram;
    public BarHistogramView cadHistogram;
    public BarHistogramView speedHistogram;
    public FrequencyHistogramView frequencyHistogram;

    public boolean hideMenu;
    /**
     * Set from WorkoutRecorder.instance, which may be null; updateValues tries again on each call.
     */
    public RunningTimer timer;
    public TextView timeView;
    public CircledTextView currentLevelView;
    public CircledTextView futureLevelView;

    /**
     * Shared text buffer handed to formatSeconds by formatDuration and updateStopwatch.
     */
    public final StringBuilder timeBuilder = new StringBuilder(12);
    /**
     * Rows handed to fillRowHeights in populateRows; cleared in onCreateView so a rebuilt view
     * does not keep stale rows.
     */
    public final List<View> rowViews = new ArrayList<>();
    public Context appContext;

    /**
     * Each divider is a plain grey view. Its 2 px height and 2 px margins come from dividerParams
     * in onCreateView.
     */
    public final View createDivider() {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.grey));
        return line;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Below one hour, milliseconds become whole seconds after adding 49: 1950 ms gives 1999 / 1000
     * = 1 s and 59,960 ms gives 60 s. From 3,600,000 ms up, formatHoursMinutes is used instead.
     */
    public final String formatDuration(long millis) {
        if (millis < DateUtils.HOUR_IN_MILLIS)
            return i.v.v.formatSeconds(timeBuilder, (int) ((millis + 49) / 1000));
        return i.v.v.formatHoursMinutes(millis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        // Without a context, timer, zoneColors and both spans stay null.
        if (c == null) return;
        timer = WorkoutRecorder.instance;
        zoneColors = new ZoneColors(c);
        MyWorkoutsApp.instance.getWorkoutLevels();
        setHasOptionsMenu(true);
        mutedColorSpan = new ForegroundColorSpan(c.getResources().getColor(R.color.muted_text_grey));
        smallSizeSpan = new RelativeSizeSpan(0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tachometer_empty, container, false);
        // Cleared so that updates skip this new hierarchy until populateRows has run on it.
        viewsReady = false;
        rowViews.clear();

        // Preferences must be loaded before the isHrmEnabled, isCadenceEnabled and antSdmEnabled
        // checks below.
        sensorSet.stashPrefs(MyWorkoutsApp.instance.getAppPreferences());
        energyCalc = BioCalculator.fromSession(sensorSet, MyWorkoutsApp.instance.getWorkoutLevels());
        // The renderer is made once and kept for later views. It needs the context stored in onAttach.
        if (appContext != null && zoneRenderer == null) {
            zoneRenderer = new ValueFormatter(appContext, sensorSet, null);
        }

        int histogramHeight = getResources().getDimensionPixelSize(R.dimen.histogram_height);
        LinearLayout innerView = (LinearLayout) v.findViewById(R.id.inner_view);
        LinearLayout.LayoutParams histogramParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, histogramHeight);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        dividerParams.setMargins(0, 2, 0, 2);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Rows are added top to bottom in a fixed order, each followed by a divider: heart-rate
        // histogram, time row, interval row with frequency histogram, cadence, speed, calories.
        if (sensorSet.isHrmEnabled()) {
            hrmHistogram = new BarHistogramView(getContext());
            hrmHistogram.setId(R.id.hrm_histogram);
            hrmHistogram.setSensorType(SensorType2.HRM);

            innerView.addView(hrmHistogram, histogramParams);
            innerView.addView(createDivider(), dividerParams);
            registerFling(hrmHistogram);
            rowViews.add(hrmHistogram);
        }

        // The time row is always added, so timeView is always found.
        innerView.addView(inflater.inflate(R.layout.tachometer_row_time_hrm, innerView, false), rowParams);

        innerView.addView(createDivider(), dividerParams);
        timeView = (TextView) v.findViewById(R.id.timeView);

        if (sensorSet.isHrmEnabled()) {
            innerView.addView(inflater.inflate(R.layout.tachometer_row_hrm_interval, innerView, false), rowParams);

            innerView.addView(createDivider(), dividerParams);
            currentLevelView = (CircledTextView) v.findViewById(R.id.current_level);
            futureLevelView = (CircledTextView) v.findViewById(R.id.future_level);

            frequencyHistogram = new FrequencyHistogramView(getContext());
            frequencyHistogram.setId(R.id.frequencyHistogram);
            int freIhHeight = getResources().getDimensionPixelSize(R.dimen.frequency_histogram_height);

            innerView.addView(frequencyHistogram, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, freIhHeight));
            innerView.addView(createDivider(), dividerParams);
            rowViews.add(frequencyHistogram);
        }

        if (sensorSet.isCadenceEnabled()) {
            View rowCad = inflater.inflate(R.layout.tachometer_row_cad, innerView, false);
            // The cadence row takes the histogram height, not wrap_content.
            innerView.addView(rowCad, histogramParams);
            innerView.addView(createDivider(), dividerParams);
            // This lookup works because rowCad has just been added under v.
            cadHistogram = (BarHistogramView) v.findViewById(R.id.cad_histogram);
            registerFling(cadHistogram);
            rowViews.add(rowCad);
        }

        if (sensorSet.antSdmEnabled) {
            speedHistogram = new BarHistogramView(getContext());
            speedHistogram.setId(R.id.sdm_speed_histogram);
            speedHistogram.setSensorType(SensorType2.SDM_SPEED);

            innerView.addView(speedHistogram, histogramParams);
            innerView.addView(createDivider(), dividerParams);
            registerFling(speedHistogram);
            rowViews.add(speedHistogram);
        }

        if (sensorSet.isHrmEnabled()) {
            innerView.addView(inflater.inflate(R.layout.tachometer_row_calories, innerView, false), rowParams);
            innerView.addView(createDivider(), dividerParams);
        }

        return v;
    }

    /**
     * Each fling is posted on the default EventBus as a FlingEvent carrying the fling argument;
     * the listener returns false.
     */
    public final FlingListener flingListener = f -> {
        EventBus.getDefault().post(new FlingEvent(f));
        return false;
    };

    /**
     * Called through view.post, so it runs on the UI thread after onViewCreated has returned;
     * viewsReady is set only after the row heights are handled.
     */
    public final void populateRows(View v) {
        LinearLayout innerView = (LinearLayout) v.findViewById(R.id.inner_view);
        i.v.v.fillRowHeights(innerView, rowViews);
        viewsReady = true;
    }

    public boolean viewsReady;

    /**
     * A null view is skipped. Exceptions are logged rather than thrown, so view creation goes on.
     */
    public final void registerFling(BarHistogramView hv) {
        if (hv == null) return;
        try {
            hv.setOnHorizontalFlingListener(flingListener);
        } catch (Exception e) {
            StringUtils.logErrorException("regOnFling e=", e, "acme-RWTF", e);
        }
    }

    /**
     * Does nothing when the fragment has no view or the id is absent, for example a row left out
     * because its sensor is off.
     */
    public final void setTextById(int viewId, String text) {
        View frag = getView();
        TextView t = (TextView) (frag == null ? null : frag.findViewById(viewId));
        if (t != null) t.setText(text);
    }

    /**
     * Zero and negative values both show the no-data text; callers pass -1 to force it.
     */
    public final void setNumericValue(int viewId, int value) {
        String text;
        if (value <= 0) text = getString(R.string.noSensorData);
        else text = String.valueOf(value);
        setTextById(viewId, text);
    }

    /**
     * zoneIndex must be a valid index into both color arrays. Callers pass getZoneCount() for no
     * data, so the arrays need an entry at that index.
     */
    public final void setZoneText(int viewId, String text, int zoneIndex) {
        View frag = getView();
        TextView t = (TextView) (frag == null ? null : frag.findViewById(viewId));
        if (t == null) return;

        t.setText(text);
        int bgColor = zoneColors.zoneColors[zoneIndex];
        int fgColor = zoneColors.zoneTextColors[zoneIndex];
        t.setBackgroundColor(bgColor);
        t.setTextColor(fgColor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.post(() -> populateRows(view));
    }

    @Override
    public void updateValues() {
        // Beyond the view check, every section below looks up its sensor history on each call.
        if (getContext() == null || getView() == null || !viewsReady)
            return; // rows are populated only after the view has been posted
        if (hrmHistogram != null) hrmHistogram.invalidate();
        if (frequencyHistogram != null) frequencyHistogram.invalidate();

        SampleHistory item = findWorkoutItem(SensorType2.HRM);
        // No heart-rate history: the bpm, time-in-zone and both level views get their empty state.
        if (item == null) {
            setZoneText(R.id.value_hrm_bpm, getString(R.string.noSensorData), zoneColors.getZoneCount());
            setNumericValue(R.id.value_time_in_zone, -1);
            if (currentLevelView != null) {
                zoneRenderer.bindZoneView(currentLevelView, -1);
                setNumericValue(R.id.current_level_time, -1);
                zoneRenderer.bindZoneView(futureLevelView, -1);
                setNumericValue(R.id.future_level_time, -1);
            }
        } else {
            PeakMetric metric = (PeakMetric) item.sink;
            if (metric != null && metric.isFresh()) {
                short peak = metric.peak();
                // The peak value picks its zone from the history's rangeBounds, and that zone
                // picks the colors.
                int pkZoneIndex = ZoneBounds.findZoneIndex(peak, item.rangeBounds);
                setZoneText(R.id.value_hrm_bpm, String.valueOf(peak), pkZoneIndex);
            } else setZoneText(R.id.value_hrm_bpm, getString(R.string.noSensorData), zoneColors.getZoneCount());

            Sample last = item.tailSample;
            if (last != null) {
                item.fillStats(sampleBuffer);
                setTextById(R.id.value_time_in_zone, formatDuration(sampleBuffer.length));

                if (currentLevelView != null) {
                    ProgressCalculator pc = item.histogram;
                    if (pc != null) {
                        int lastIndex;
                        long accumMs;
                        int nextIndex;
                        long nextIncrement;
                        // The four fields are copied while holding pc's monitor, so the values
                        // shown come from one consistent moment.
                        synchronized (pc) {
                            lastIndex = pc.lastIndex;
                            accumMs = pc.accumulated;
                            nextIndex = pc.currentIndex;
                            nextIncrement = pc.startTime;
                        }

                        // A negative index means no current level; the view is bound with -1 and
                        // the time shows no data.
                        if (lastIndex < 0) {
                            zoneRenderer.bindZoneView(currentLevelView, -1);
                            setNumericValue(R.id.current_level_time, -1);
                        } else {
                            ValueFormatter zr = zoneRenderer;
                            float lastValue = pc.lastValue;
                            zr.bindZoneView(currentLevelView, lastIndex);
                            if (currentLevelView instanceof LevelTextView) {
                                LevelTextView lt = (LevelTextView) currentLevelView;
                                lt.setCurrentPct(lastValue);
                                lt.setWorkoutLevel(zr.summaries.levels[lastIndex]);
                            }
                            setTextById(R.id.current_level_time, formatDuration(accumMs));
                        }

                        // The next level shows its startTime through the same duration formatting.
                        if (nextIndex < 0) {
                            zoneRenderer.bindZoneView(futureLevelView, -1);
                            setNumericValue(R.id.future_level_time, -1);
                        } else {
                            zoneRenderer.bindZoneView(futureLevelView, nextIndex);
                            setTextById(R.id.future_level_time, formatDuration(nextIncrement));
                        }
                    }
                }
            }
        }

        if (cadHistogram != null) {
            String cadValue = getString(R.string.noSensorData);
            SampleHistory cadData = findWorkoutItem(SensorType2.CAD);
            Weighted cad = cadData != null ? (Weighted) cadData.sink : null;
            if (cad != null && cad.isFresh()) {
                float cadF = cad.getWeight();
                // Formatted with no decimals in the default locale, so 87.6 shows as 88; a
                // negative weight keeps the no-data text.
                if (cadF >= 0) cadValue = String.format("%.0f", cadF);
            }
            setTextById(R.id.value_cad_rpm, cadValue);
            cadHistogram.invalidate();
        }

        if (speedHistogram != null) {
            SampleHistory speedData = findWorkoutItem(SensorType2.SDM_SPEED);
            // The speed histogram is only redrawn when speed data exists.
            if (speedData != null)
                speedHistogram.invalidate();
        }
        SampleHistory hrmHistory = findWorkoutItem(SensorType2.HRM);
        String nosValue = getString(R.string.noSensorData);
        if (hrmHistory == null) {
            setTextById(R.id.value_energy_total, nosValue);
            setTextById(R.id.value_energy_per_hour, nosValue);
        } else {
            PeakMetric metrics = (PeakMetric) hrmHistory.sink;
            if (metrics != null && metrics.isFresh()) {
                float peak = metrics.peak();
                // Energy per hour is computed from the current peak over one full hour and
                // rounded: 412.6 shows as 413.
                double kCalsPerHour = energyCalc.caloriesFor(peak, DateUtils.HOUR_IN_MILLIS);
                setSpannedText(R.id.value_energy_per_hour, zoneRenderer.formatInt((int) Math.round(kCalsPerHour)), zoneRenderer.getEnergyUnit());
            } else setTextById(R.id.value_energy_per_hour, nosValue);

            Sample avg = hrmHistory.tailSample;
            // Total energy uses the average of the last sample times the elapsed recorder time;
            // the int cast truncates, so 412.9 shows as 412.
            if (timer == null) timer = WorkoutRecorder.instance;
            if (avg == null || timer == null) {
                setTextById(R.id.value_energy_total, nosValue);
            } else {
                float hrmAvg = avg.getAverage();
                long ms = timer.elapsedMillis();
                double totalKCals = energyCalc.caloriesFor(hrmAvg, ms);
                setSpannedText(R.id.value_energy_total, zoneRenderer.formatInt((int) totalKCals), zoneRenderer.getEnergyUnit());
            }
        }
    }

    /**
     * The unit part, starting at energy.length() and including the joining space, is drawn half
     * size in the muted color. For example, energy "350" with a 4-character unit gives an
     * 8-character text with spans over 3 to 8.
     */
    public void setSpannedText(int textViewId, CharSequence energy, CharSequence unit) {
        View frag = getView();
        TextView t = (TextView) (frag == null ? null : frag.findViewById(textViewId));
        if (t == null)
            return;

        String text = energy + " " + unit;
        int len = text.length();
        SpannableString s = new SpannableString(text);
        int start = energy.length();
        s.setSpan(smallSizeSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(mutedColorSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setText(s);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When hideMenu is true, no menu items are added.
        if (!hideMenu)
            inflater.inflate(R.menu.fullscreen_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.workout_fullscreen) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, FullScreenTachoActivity.class);
                activity.startActivity(intent);
            }
            // Returns true for this item even when there is no activity to start from.
            return true;
        }
        return false;
    }

    @Override
    public void updateStopwatch() {
        // viewsReady guarantees timeView was found. A null timer shows the initializing text;
        // otherwise the same +49 ms rounding to seconds as formatDuration applies.
        if (viewsReady) {
            if (timer == null)
                timeView.setText(getString(R.string.initializing));
            else
                timeView.setText(i.v.v.formatSeconds(timeBuilder, (int) ((timer.elapsedMillis() + 49) / 1000)));
        }
    }
}
