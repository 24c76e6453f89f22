/*
 * Live heart-rate page built on the histogram fragment. It uses the HRM layout and also binds text
 * views for the current value, minimum, maximum, zone bounds and averages. Each updateValues call
 * redraws both charts, reads the workout history for the sensor, and writes either numbers or the
 * no-data text into the views. onViewCreated must run first, because it binds the views and loads
 * the no-data text.
 */
package app.datepicker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.data.Sample;
import app.data.PeakMetric;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.TimedSampleStats;
import app.data.ZoneBounds;

import org.myworkouts.R;

public class LiveHrmFragment extends BaseHistogramFragment {

    public TextView bpmText;
    public TextView minText;
    public TextView maxText;
    public TextView fromText;
    public TextView tilText;
    public TextView avgInZoneText;
    public TextView avgTotalText;
    public View zoneStatisticView;
    public String noDataText;

    /**
     * A single stats object is reused across updates. fillStats refills it from the history each
     * time.
     */
    public final TimedSampleStats hrmData = new TimedSampleStats();

    /**
     * Because the type is set here, BaseHistogramFragment.onViewCreated finds the field non-null
     * and never reads it from the arguments.
     */
    public LiveHrmFragment() {
        this.sensorType = SensorType2.HRM;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_live_hrm;
    }

    @Override
    public void updateValues() {
        histogramView.invalidate();
        zoneStatisticView.invalidate();

        SampleHistory history = findWorkoutItem(sensorType);
        // With no history, every value view is set to the no-data text, except the current value,
        // which is left empty.
        if (history == null) {
            bpmText.setText("");
            minText.setText(noDataText);
            maxText.setText(noDataText);
            fromText.setText(noDataText);
            tilText.setText(noDataText);
            avgTotalText.setText(noDataText);
            avgInZoneText.setText(noDataText);
            return;
        }

        // The zone bounds are shown as soon as a history exists, even before any sample arrives.
        final int zoneLowerBound = ZoneBounds.getLowerBoundary(history.rangeBounds);
        final int zoneUpperBound = ZoneBounds.getUpperBoundary(history.rangeBounds);
        fromText.setText(String.valueOf(zoneLowerBound));
        tilText.setText(String.valueOf(zoneUpperBound));

        final Sample avgSample = history.tailSample;
        // With no tail sample, the method returns early and leaves the other values as they were
        // on the previous update.
        if (avgSample == null) {
            return;
        }

        history.fillStats(hrmData);

        // The zone average stays 0 when the stats are pseudo. A value of 0 is shown as the no-data
        // text below.
        short avgInZone = 0;
        if (!hrmData.isPseudo()) {
            avgInZone = hrmData.roundedAverage();
        }

        if (avgSample.isPseudo()) {
            bpmText.setText("");
            minText.setText(noDataText);
            maxText.setText(noDataText);
            avgTotalText.setText(noDataText);
            avgInZoneText.setText(noDataText);
        } else {
            // history.sink must be a PeakMetric or null. The current value is shown only while
            // that metric reports itself as fresh.
            final PeakMetric peakMetric = (PeakMetric) history.sink;
            if ((peakMetric != null) && peakMetric.isFresh()) {
                final short peak = peakMetric.peak();
                bpmText.setText(String.valueOf(peak));
            } else {
                bpmText.setText(noDataText);
            }
            avgSample.checkNotPseudo();
            minText.setText(String.valueOf(avgSample.min));
            avgSample.checkNotPseudo();
            maxText.setText(String.valueOf(avgSample.max));
            // The total average is rounded to the nearest whole number: 72.5 is shown as 73.
            avgTotalText.setText(String.valueOf(Math.round(avgSample.getAverage())));
            if (avgInZone == 0) {
                avgInZoneText.setText(noDataText);
            } else {
                avgInZoneText.setText(String.valueOf(avgInZone));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        zoneStatisticView = view.findViewById(R.id.zone_statistic);
        bpmText = view.findViewById(R.id.value_hrm_bpm);
        bpmText.setVisibility(View.VISIBLE);
        minText = view.findViewById(R.id.value_hrm_min);
        maxText = view.findViewById(R.id.value_hrm_max);
        fromText = view.findViewById(R.id.value_hrm_from);
        tilText = view.findViewById(R.id.value_hrm_til);
        avgTotalText = view.findViewById(R.id.value_hrm_avg_total);
        avgInZoneText = view.findViewById(R.id.value_hrm_avg_in_zone);
        noDataText = getString(R.string.noSensorData);
    }
}
