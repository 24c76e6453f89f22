package app.ant.plugin;

import app.data.Counter;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds only the owning service.
 */
public class SdmSearchListener implements AntPlusStrideSdmPcc.IDistanceReceiver {

    public final ZalreToPluginService service;

    public SdmSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

    /** The distance counter is kept in cm, as BleService keeps it; the foot pod counts metres. */
    @Override
    public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance) {
        WorkoutRecorder.instance.recordTime(Counter.CounterType.DISTANCE, Math.round(cumulativeDistance.doubleValue() * 100));
        ZalreToPluginService.touchChannel(service, 3);
    }

}
