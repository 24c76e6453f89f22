/*
 * Shows a bar histogram for one sensor type. newInstance stores the type both in a field and in
 * the arguments bundle, so onViewCreated can recover it from the bundle when the field is null.
 * onViewCreated hands the type to the histogram view and forwards its horizontal flings as
 * FlingEvent posts on the default EventBus. updateValues only redraws the view, so it must not be
 * called before onViewCreated has set histogramView.
 */
package app.datepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;
import app.data.SensorType2;

import com.goebl.myworkouts.view.BarHistogramView;

import org.greenrobot.eventbus.EventBus;
import org.myworkouts.R;

public class BaseHistogramFragment extends BaseFragment {
    public BarHistogramView histogramView;
    public SensorType2 sensorType;

    private static final String ARG_SENSOR_TYPE = "sensorType";

    /**
     * The field gives the type to a freshly created instance. The serialized argument is what
     * onViewCreated reads back when the field is null.
     */
    public static BaseHistogramFragment newInstance(SensorType2 sensorType) {
        final BaseHistogramFragment fragment = new BaseHistogramFragment();
        fragment.sensorType = sensorType;
        final Bundle args = new Bundle();
        args.putSerializable(ARG_SENSOR_TYPE, sensorType);
        fragment.setArguments(args);
        return fragment;
    }

    public int getLayoutResId() {
        return R.layout.fragment_bar_histogram;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The field is only filled from the arguments when it is still null. A subclass that sets
        // sensorType in its constructor keeps that value.
        if (sensorType == null && getArguments() != null) {
            sensorType = (SensorType2) getArguments().getSerializable(ARG_SENSOR_TYPE);
        }
        histogramView = view.findViewById(R.id.bar_histogram);
        histogramView.setSensorType(sensorType);
        histogramView.setOnHorizontalFlingListener(velocity -> {
            // Every horizontal fling is posted as an event so that other components subscribed to
            // the default EventBus can react to it.
            EventBus.getDefault().post(new FlingEvent(velocity));
            return false;
        });

    }

    @Override
    public void updateStopwatch() {
    }

    @Override
    public void updateValues() {
        histogramView.invalidate();
    }
}
