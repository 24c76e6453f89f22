/*
 * Handles the end of an advanced weight scale measurement. It always calls the ad-hoc service's
 * handleWeightData with the status and a null weight, so the service learns of every outcome.
 */
package app.ant.plugin;

import app.util.StringUtils;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;

import java.util.EnumSet;

public class WeightScaleMeasurementListener implements AntPlusWeightScalePcc.IAdvancedMeasurementFinishedReceiver {

    public final ZalreToPluginAdhocService service;

    public WeightScaleMeasurementListener(ZalreToPluginAdhocService service) {
        this.service = service;
    }

    public void onAdvancedMeasurementFinished(long estTimestamp, EnumSet<EventFlag> eventFlags,
                        AntPlusWeightScalePcc.WeightScaleRequestStatus status, final AntPlusWeightScalePcc.AdvancedMeasurement measurement) {
        final String msg = "onAdvancedMeasurementFinished -> eventFlags=" + eventFlags +
                 " status=" + status + " measurement=" + measurement;

        if (measurement != null) {
            StringUtils.newBuilder("activeMetabolicRate= ").append(measurement.activeMetabolicRate).append(" basalMetabolicRate=").append(measurement.basalMetabolicRate)
                .append(" bodyFatPercentage=").append(measurement.bodyFatPercentage).append(" bodyWeight=").append(measurement.bodyWeight).append(" boneMass=").append(measurement.boneMass)
                .append(" hydrationPercentage=").append(measurement.hydrationPercentage).append(" muscleMass=").append(measurement.muscleMass).toString();
        }

        // The measurement is passed only when both conditions hold. A successful status with a
        // null measurement, or any failed status, reaches the service with a null measurement and
        // the status as it came.
        if (status == AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS && measurement != null) {
            ZalreToPluginAdhocService.handleWeightData(service, status, null, measurement);
        } else {
            ZalreToPluginAdhocService.handleWeightData(service, status, null, null);
        }
    }
}
