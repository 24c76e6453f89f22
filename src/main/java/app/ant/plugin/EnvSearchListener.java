/*
 * Feeds the foot pod's cumulative stride count into WorkoutRecorder's STRIDES counter, then
 * touches channel 3.
 */
package app.ant.plugin;

import app.data.Counter;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.util.EnumSet;

/**
 * Holds only the owning service.
 */
public class EnvSearchListener implements AntPlusStrideSdmPcc.IStrideCountReceiver {

    public final ZalreToPluginService service;

    public EnvSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

    @Override
    public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides) {
        // The count is cumulative and is passed unchanged; the recorder works out any differences.
        WorkoutRecorder.instance.recordTime(Counter.CounterType.STRIDES, cumulativeStrides);
        ZalreToPluginService.touchChannel(service, 3);
    }

}
