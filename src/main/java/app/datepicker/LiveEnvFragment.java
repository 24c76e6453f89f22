/*
 * Shows live temperature from the ENV sensor. updateValues redraws the inherited histogram and
 * fills the low, high and current fields from the sensor's Stats when they are fresh. Values are
 * converted to the unit from the app settings and printed with one decimal place and the unit
 * label.
 */
package app.datepicker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.Stats;
import app.data.TemperatureData;
import app.data.UnitConverter;
import app.data.WorkoutPrefs;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.MyWorkoutsApp;

import org.myworkouts.R;

/**
 * Shows the temperature histogram along with low, high and current values.
 */
public class LiveEnvFragment extends BaseHistogramFragment {

    public TextView tempLowView, tempHighView, tempCurrentView;
    public String unitSuffix = "";
    public final UnitsFormatter settings;

    public final UnitConverter converter;
    public String noDataText;

    public LiveEnvFragment() {
        super();
        sensorType = SensorType2.ENV;
        // The converter and the unit label read in onViewCreated both come from this one
        // UnitsFormatter, so the number and its suffix match.
        WorkoutPrefs prefs = MyWorkoutsApp.instance.createSettings();
        settings = new UnitsFormatter(prefs);
        converter = settings.getTemperatureUnit();
    }

    @Override public int getLayoutResId() {
        return R.layout.fragment_live_env;
    }

    @SuppressLint("DefaultLocale")
    public final void setTempText(TextView tv, float v) {
        // The raw value is checked as Celsius before conversion, so v must be passed in Celsius
        // whatever the display unit is.
        tv.setText(TemperatureData.isValidCelsius(v)
                ? String.format("%.1f%s", converter.convert(v), unitSuffix)
                : noDataText);
    }

    @Override
    public void updateValues() {
        histogramView.invalidate();

        SampleHistory sensor = findWorkoutItem(sensorType);

        // All three fields stay NaN when there is no sensor, no stats, or stale stats.
        float t0 = Float.NaN, t1 = Float.NaN, t2 = Float.NaN;
        if (sensor != null) {
            Stats stats = (Stats) sensor.sink;
            if (stats != null && stats.isFresh()) {
                t0 = stats.minimum();
                t1 = stats.maximum();
                t2 = stats.average();
            }
        }
        // The current field shows the average of the collected stats.
        setTempText(tempCurrentView, (t2));
        setTempText(tempLowView, (t0));
        setTempText(tempHighView, (t1));
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tempLowView = view.findViewById(R.id.value_temp_low);
        tempHighView = view.findViewById(R.id.value_temp_high);
        tempCurrentView = view.findViewById(R.id.value_temp_current);
        // noDataText and unitSuffix need a Context, so they are read here, and setTempText depends
        // on both.
        noDataText = getString(R.string.noSensorData);
        unitSuffix = getString(settings.getTemperatureUnitResId());
    }
}
