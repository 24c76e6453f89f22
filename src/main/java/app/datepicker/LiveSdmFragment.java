/*
 * Shows live speed and cadence histograms with labels for pace, cadence, strides, distance and
 * calories. onCreate builds both formatters from one settings object. onViewCreated looks up the
 * views and writes the unit titles. updateValues then refreshes the labels from the latest sensor
 * readings and the recorder's session counters, so it relies on onViewCreated having run. Flings
 * on either histogram are posted to the EventBus.
 */
package app.datepicker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.data.Counter;
import app.data.FloatReading;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Weighted;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.view.BarHistogramView;

import org.greenrobot.eventbus.EventBus;
import org.myworkouts.R;

/**
 * Live SDM sensor values and histograms
 */
public class LiveSdmFragment extends BaseFragment {

    /** helper that formats values according to workout settings */
    public ValueFormatter valueFormatter;
    /**
     * Supplies the pace and energy unit string resources used for the titles.
     */
    public UnitsFormatter sensorLabels;

    /** sensor data: speed histogram */
    public BarHistogramView speedHistogram;

    /** sensor data: cadence histogram */
    public BarHistogramView cadenceHistogram;

    /** text shown when no sensor data is available */
    public String noDataText;

    /** value label: total strides */
    public TextView stridesText;

    /** value label: total distance */
    public TextView distanceText;

    /** value label: current cadence */
    public TextView cadenceText;

    /** value label: current pace */
    public TextView paceText;

    /** value label: total calories */
    public TextView caloriesText;

    /** posts horizontal flings as events */
    public final FlingListener flingHandler = velocityX -> {
        // Every fling is published as a FlingEvent carrying its velocity, and the handler returns
        // false in all cases.
        EventBus.getDefault().post(new FlingEvent(velocityX));
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same settings object feeds both formatters, so titles and values are built from one
        // configuration.
        WorkoutPrefs tempSettings = MyWorkoutsApp.instance.createSettings();
        this.sensorLabels = new UnitsFormatter(tempSettings);
        this.valueFormatter = new ValueFormatter(MyWorkoutsApp.getAppContext(), tempSettings, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_live_sdm, container, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // histograms, setting up moving speed and cadence
        {
            this.speedHistogram = view.findViewById(R.id.bar_histogram_speed);
            this.speedHistogram.setSensorType(SensorType2.SDM_SPEED);
            this.speedHistogram.setOnHorizontalFlingListener(this.flingHandler);

            this.cadenceHistogram = view.findViewById(R.id.bar_histogram_cadence);
            this.cadenceHistogram.setSensorType(SensorType2.CAD);
            this.cadenceHistogram.setOnHorizontalFlingListener(this.flingHandler);
        }

        this.cadenceText = view.findViewById(R.id.value_sdm_cadence);
        this.paceText = view.findViewById(R.id.value_sdm_pace);
        {
            TextView paceTitle = view.findViewById(R.id.label_pace);
            // The title becomes the pace label, a space, and then the unit text taken from the
            // settings.
            paceTitle.setText(this.getString(R.string.label_pace) + " " + getString(this.sensorLabels.getPaceUnitResId()));
        }
        this.stridesText = view.findViewById(R.id.value_sdm_strides);
        this.distanceText = view.findViewById(R.id.value_sdm_distance);
        this.caloriesText = view.findViewById(R.id.value_sdm_calories);
        this.noDataText = this.getString(R.string.noSensorData);
        TextView caloriesTitle = view.findViewById(R.id.title_sdm_calories);
        // Passing a resource id to setText makes the TextView resolve the string itself.
        caloriesTitle.setText(this.sensorLabels.getEnergyUnitResId());
    }

    @Override
    public void updateValues() {
        // A null context means the fragment is detached, so the method returns before touching any
        // view.
        if (this.getContext() == null) {
            return;
        }

        // redraw histograms
        {
            // This only requests a redraw of both histograms; the label values below are set
            // separately.
            this.speedHistogram.invalidate();
            this.cadenceHistogram.invalidate();
        }

        {
            // pace
            {
                float pace = Float.NaN;
                String paceText = this.noDataText;
                // Pace stays NaN and the label shows noDataText unless a history exists, its sink
                // holds a fresh reading, and that reading is not NaN. The sink is cast to
                // FloatReading without a type check.
                SampleHistory speedTrend = this.findWorkoutItem(SensorType2.SDM_SPEED); // may be null
                FloatReading currentSpeed = speedTrend == null ? null : (FloatReading) speedTrend.sink;
                if (currentSpeed != null && currentSpeed.isFresh()) {
                    pace = currentSpeed.getValue();
                    if (!Float.isNaN(pace)) {
                        // The reading is multiplied by 100 before formatting; for example, 3.5
                        // becomes 350.0.
                        paceText = this.valueFormatter.formatPace(pace * 100);
                    }
                }
                this.paceText.setText(paceText);
            }

            // cadence
            {
                float cadence = Float.NaN;
                SampleHistory cadenceTrend = this.findWorkoutItem(SensorType2.CAD);
                Weighted currentCadence = cadenceTrend == null ? null : (Weighted) cadenceTrend.sink;
                if (currentCadence != null && currentCadence.isFresh()) {
                    cadence = currentCadence.getWeight();
                }
                // The value is printed with one decimal in the default locale, so 82.46 prints as
                // 82.5. A missing or stale reading prints noDataText.
                this.cadenceText.setText(!Float.isNaN(cadence)
                        ? String.format("%.1f", cadence)
                        : this.noDataText);
            }

            // strides
            long strides = -1;
            long distance = -1;
            long calories = -1;
            {
                // All three labels below are written only when a session exists; with no session
                // they keep their previous text.
                SessionSensors currentSensors = WorkoutRecorder.instance.session;
                if (currentSensors != null) {
                    Counter stridesCounter = currentSensors.counters.get(Counter.CounterType.STRIDES);
                    if (stridesCounter != null) {
                        // If the counter is absent, the value stays at -1, which the checks below
                        // show as noDataText.
                        strides = stridesCounter.getValue();
                    }

                    // distance
                    distance = currentSensors.getDistance();

                    // calories
                    Counter caloriesCounter = currentSensors.counters.get(Counter.CounterType.CALORIES);
                    if (caloriesCounter != null) {
                        calories = caloriesCounter.getValue();
                    }

                    // The counter is doubled for display, so 150 shows as 300. Zero or less shows
                    // noDataText.
                    this.stridesText.setText(strides > 0
                            ? String.valueOf(strides * 2)
                            : this.noDataText);

                    // Long division truncates, so 250 becomes 2 and 99 becomes 0. The result is
                    // formatted even for a non-positive distance, but noDataText is shown instead.
                    String[] distrunit = this.valueFormatter.formatDistance(distance / 100);
                    String formattedDistance = distrunit[0] + " " + distrunit[1];
                    this.distanceText.setText(distance > 0 ? formattedDistance : this.noDataText);

                    // calories
                    this.caloriesText.setText(calories > 0
                            ? this.valueFormatter.formatInt((int) calories)
                            : this.noDataText);
                }
            }
        }
    }

    /**
     * No stopwatch is shown here, so this override does nothing.
     */
    @Override
    public void updateStopwatch() {
    }

}
