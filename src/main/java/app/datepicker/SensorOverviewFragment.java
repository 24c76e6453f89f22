/*
 * On every resume, asks HistogramFragment.bindHistogram for a view for each of eight sensor types
 * and keeps the non-null results in a fixed order. It then posts a task to the root view that
 * places those views in the inner layout. The list is built fresh on each resume and captured by
 * the posted lambda.
 */
package app.datepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.data.SensorType2;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

/**
 * List of histograms, each showing recent data from one sensor
 */
public class SensorOverviewFragment extends HistogramFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain inner_view, which attachHistograms looks up.
        return inflater.inflate(R.layout.fragment_sensor_overview, container, false);
    }

    /** add the histogram views to the inner layout */
    public void attachHistograms(View view, List<View> histograms) {
        LinearLayout layout = view.findViewById(R.id.inner_view);
        i.v.v.fillRowHeights(layout, histograms);
    }

    @Override
    public void onResume() {
        super.onResume();

        // collect the histogram views of the available sensors
        final List<View> histograms = new ArrayList<>();
        // temp is reused for each lookup. A null result is not added, so the list holds only the
        // views that were bound, in order from HRM to LINEAR_ACC.
        View temp;
        {
            temp = this.bindHistogram(SensorType2.HRM, R.id.hrm_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.CAD, R.id.cad_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.BIKE_SPEED, R.id.bike_speed_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.ENV, R.id.env_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.PRESSURE, R.id.pressure_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.SDM_SPEED, R.id.sdm_speed_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.ALTITUDE, R.id.altitude_histogram);
            if (temp != null) histograms.add(temp);

            temp = this.bindHistogram(SensorType2.LINEAR_ACC, R.id.linear_acc_histogram);
            if (temp != null) histograms.add(temp);
        }

        // attach them on the view's message queue
        final View rootView = getView();
        // getView returns null when no view was created. Otherwise the posted task runs later on
        // the UI thread, after the current message.
        if (rootView != null) {
            rootView.post(() -> attachHistograms(rootView, histograms));
        }
    }

}
