/*
 * Forwards the foot pod's instantaneous cadence to WorkoutRecorder as a CadenceSample, then
 * touches channel 3.
 */
package app.ant.plugin;

import app.data.CadenceSample;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds only the owning service.
 */
public class CadenceSearchListener implements AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver {

    public final ZalreToPluginService service;

    public CadenceSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

    @Override
    public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
        // The sample is stamped with the phone's wall clock, not with the plugin's estTimestamp.
        WorkoutRecorder.instance.onCadence(new CadenceSample(instantaneousCadence.floatValue(), System.currentTimeMillis()));
        ZalreToPluginService.touchChannel(service, 3);
    }

}
