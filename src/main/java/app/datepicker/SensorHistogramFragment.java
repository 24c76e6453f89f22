/*
 * Histogram fragment for one sensor type, built on HistogramFragment. newInstance sets the type
 * only in a field. onSaveInstanceState stores the type's name and the workout id, and
 * onActivityCreated rebuilds the type from that name. onResume runs after onActivityCreated, so
 * bindHistogram sees the restored type. onViewCreated passes the field's current value to the
 * view.
 */
package app.datepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.SensorType2;

import com.goebl.myworkouts.view.BarHistogramView;

import org.myworkouts.R;

public class SensorHistogramFragment extends HistogramFragment {
    public SensorType2 sensorType2;

    public static SensorHistogramFragment newInstance(SensorType2 sensorType2) {
        SensorHistogramFragment fragment = new SensorHistogramFragment();
        fragment.sensorType2 = sensorType2;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation, this name is the only source of the type, because newInstance puts
            // nothing into the arguments.
            final String name = savedInstanceState.getString("sensorType");
            this.sensorType2 = SensorType2.fromName(name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bar_histogram, container, false);
    }

    @Override
    public void onResume() {
        // flag the lifecycle callback as handled
        super.onResume();
        bindHistogram(sensorType2, R.id.bar_histogram);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (workout != null) {
            // The workout id is saved only when a workout is loaded, and the sensor name only when
            // a type is set.
            outState.putLong("STATE_WORKOUT_ID", this.workout.id);
        }
        if (sensorType2 != null) {
            outState.putString("sensorType", sensorType2.name());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BarHistogramView histogramView = (BarHistogramView) view.findViewById(R.id.bar_histogram);
        histogramView.setSensorType(sensorType2);
    }


}
