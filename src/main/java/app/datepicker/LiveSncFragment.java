/*
 * Shows live bike speed and cadence histograms with labels for speed, cadence, crank revolutions,
 * wheel revolutions and distance. onCreate builds the formatters from one settings object and
 * onViewCreated looks up the views. updateValues fills the labels from fresh sensor readings and
 * the recorder's session counters, so the views must already be bound. setFormattedValue gives
 * speed and cadence the same handling of NaN as noDataText, and flings on either histogram go to
 * the EventBus.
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
import app.data.Scalable;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Weighted;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.util.StringUtils;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.view.BarHistogramView;

import org.greenrobot.eventbus.EventBus;
import org.myworkouts.R;

/**
 * Live speed and cadence sensor values and histograms
 */
public class LiveSncFragment extends BaseFragment {

    /** helper that formats values according to workout settings */
    public ValueFormatter valueFormatter;
    /**
     * Provides the speed unit used both to convert the reading and to label it.
     */
    public UnitsFormatter sensorLabels;

    /** sensor data: speed histogram */
    public BarHistogramView speedHistogram;

    /** sensor data: cadence histogram */
    public BarHistogramView cadenceHistogram;

    /** text shown when no sensor data is available */
    public String noDataText;

    /** value label: total crank revs */
    public TextView crankRevsText;

    /** value label: total wheel revs  */
    public TextView wheelRevsText;

    /** value label: total distance */
    public TextView distanceText;

    /** value label: current cadence */
    public TextView cadenceText;

    /** value label: current speed */
    public TextView speedText;

    /** posts horizontal flings as events */
    public final FlingListener flingHandler = velocityX -> {
        // Each fling is posted as a FlingEvent carrying its velocity, and the handler always
        // returns false.
        EventBus.getDefault().post(new FlingEvent(velocityX));
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both formatters share this one settings object.
        WorkoutPrefs tempSettings = MyWorkoutsApp.instance.createSettings();
        this.sensorLabels = new UnitsFormatter(tempSettings);
        this.valueFormatter = new ValueFormatter(MyWorkoutsApp.getAppContext(), tempSettings, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment framework attaches the inflated view, so attachToRoot is false.
        return inflater.inflate(R.layout.fragment_live_snc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // histograms, setting up moving speed and cadence
        {
            this.speedHistogram = view.findViewById(R.id.bar_histogram_speed);
            // Both histograms share flingHandler, so a fling on either one posts the same kind of
            // event.
            this.speedHistogram.setSensorType(SensorType2.BIKE_SPEED);
            this.speedHistogram.setOnHorizontalFlingListener(this.flingHandler);

            this.cadenceHistogram = view.findViewById(R.id.bar_histogram_cadence);
            this.cadenceHistogram.setSensorType(SensorType2.CAD);
            this.cadenceHistogram.setOnHorizontalFlingListener(this.flingHandler);
        }

        // value labels and the text for missing sensor data
        {
            // The views are looked up once here, and updateValues writes to them without null
            // checks.
            this.cadenceText = view.findViewById(R.id.value_sdm_cadence);
            this.speedText = view.findViewById(R.id.value_sdm_speed);
            this.distanceText = view.findViewById(R.id.value_sdm_distance);
            this.crankRevsText = view.findViewById(R.id.value_crank_revs);
            this.wheelRevsText = view.findViewById(R.id.value_wheel_revs);
            this.noDataText = this.getString(R.string.noSensorData);
        }
    }

    @Override
    public void updateValues() {
        // The method returns early when the fragment is detached, because getString and the views
        // need an attached fragment.
        if (this.getContext() == null) {
            return;
        }

        // redraw histograms
        {
            this.speedHistogram.invalidate();
            this.cadenceHistogram.invalidate();
        }

        {
            // speed
            {
                float speed = Float.NaN;
                // Speed stays NaN unless a history exists and its sink holds a fresh value. The
                // sink is cast to Scalable without a type check.
                SampleHistory speedTrend = this.findWorkoutItem(SensorType2.BIKE_SPEED); // may be null
                Scalable currentSpeed = speedTrend == null ? null : (Scalable) speedTrend.sink;
                if (currentSpeed != null && currentSpeed.isFresh()) {
                    speed = currentSpeed.getScale();
                    if (!Float.isNaN(speed)) {
                        // The scale is multiplied by 100 and then converted by the configured
                        // speed unit; for example, 2.5 is passed to convert as 250.
                        speed = (float) this.sensorLabels.getSpeedUnit().convert(speed * 100);
                    }
                }
                // The unit suffix is looked up on every update but is appended only when a value
                // is present.
                this.setFormattedValue(speedText, speed, this.getString(this.sensorLabels.getSpeedUnitResId()));
            }

            // cadence
            {
                float cadence = Float.NaN;
                SampleHistory cadenceTrend = this.findWorkoutItem(SensorType2.CAD);
                Weighted currentCadence = cadenceTrend == null ? null : (Weighted) cadenceTrend.sink;
                if (currentCadence != null && currentCadence.isFresh()) {
                    cadence = currentCadence.getWeight();
                }
                // Cadence is printed without a suffix.
                this.setFormattedValue(cadenceText, cadence, null);
            }

            // revs
            long crankRevs = -1;
            long wheelRevs = -1;
            long distance = -1;
            {
                // The revolution and distance labels are updated only while a session exists;
                // without one they keep their last text.
                SessionSensors currentSensors = WorkoutRecorder.instance.session;
                if (currentSensors != null) {
                    Counter crankCounter = currentSensors.counters.get(Counter.CounterType.CRANK_REVS);
                    if (crankCounter != null) {
                        // If the counter is missing, the value stays at -1, which shows as
                        // noDataText below.
                        crankRevs = crankCounter.getValue();
                    }

                    Counter wheelCounter = currentSensors.counters.get(Counter.CounterType.WHEEL_REVS);
                    if (wheelCounter != null) {
                        wheelRevs = wheelCounter.getValue();
                    }

                    // distance
                    distance = currentSensors.getDistance();

                    // Counter values are shown unchanged, so 42 prints as 42. Zero or less prints
                    // noDataText.
                    this.crankRevsText.setText(crankRevs > 0
                            ? String.valueOf(crankRevs)
                            : this.noDataText);

                    this.wheelRevsText.setText(wheelRevs > 0
                            ? String.valueOf(wheelRevs)
                            : this.noDataText);

                    // Integer division truncates, so 1234 becomes 12. The formatted text is used
                    // only when distance is positive.
                    String[] distrunit = this.valueFormatter.formatDistance(distance / 100);
                    String formattedDistance = distrunit[0] + " " + distrunit[1];
                    this.distanceText.setText(distance > 0 ? formattedDistance : this.noDataText);
                }
            }
        }
    }

    /**
     * Writes the value with one decimal in the default locale and joins the suffix with
     * StringUtils.concat when one is given. For example, 12.34 becomes 12.3 followed by the
     * suffix. A NaN value writes noDataText instead.
     */
    @SuppressLint("DefaultLocale")
    public final void setFormattedValue(TextView target, float value, String suffix) {
        String formattedValue;
        if (!Float.isNaN(value)) { // has value
            formattedValue = String.format("%.1f", value);
            if (suffix != null) {
                formattedValue = StringUtils.concat(formattedValue, suffix);
            }
        } else {
            formattedValue = this.noDataText;
        }
        target.setText(formattedValue);
    }

    /**
     * Nothing stopwatch-related is shown here, so this override is empty.
     */
    @Override
    public void updateStopwatch() {
    }

}
