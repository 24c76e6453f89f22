package app.ant.plugin;

import app.util.StringUtils;
import b.c.a.a.a.a.f.c;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;

import java.util.EnumSet;

public class WeightScaleMeasurementListener implements AntPlusWeightScalePcc.c {

    public final ZalreToPluginAdhocService service;

    public WeightScaleMeasurementListener(ZalreToPluginAdhocService service) {
        this.service = service;
    }

    public void a(long estTimestamp, EnumSet<c> eventFlags,
                        AntPlusWeightScalePcc.g status, final AntPlusWeightScalePcc.AdvancedMeasurement measurement) {
        final String msg = "onAdvancedMeasurementFinished -> eventFlags=" + eventFlags +
                 " status=" + status + " measurement=" + measurement;

        if (measurement != null) {
            StringUtils.newBuilder("activeMetabolicRate= ").append(measurement.h).append(" basalMetabolicRate=").append(measurement.i)
                .append(" bodyFatPercentage=").append(measurement.e).append(" bodyWeight=").append(measurement.c).append(" boneMass=").append(measurement.g)
                .append(" hydrationPercentage=").append(measurement.d).append(" muscleMass=").append(measurement.f).toString();
        }

        // The measurement is forwarded only when the status is SUCCESS and it is non-null.
        // Otherwise the status goes through with both values null, so the handler must accept
        // them. The weight argument is always null here.
        if (status == AntPlusWeightScalePcc.g.SUCCESS && measurement != null) {
            ZalreToPluginAdhocService.handleWeightData(service, status, null, measurement);
        } else {
            ZalreToPluginAdhocService.handleWeightData(service, status, null, null);
        }
    }
}
