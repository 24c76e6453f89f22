/*
 * Keeps the foot pod's instantaneous speed in the session's SDM_SPEED module, then touches channel
 * 3.
 */
package app.ant.plugin;

import app.data.SampleHistory;
import app.data.ScalarReading;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds only the owning service.
 */
public class HrmSearchListener implements AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver {

    public final ZalreToPluginService service;

    public HrmSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

    /** The foot pod's speed in m/s: the latest into the sink, a sample only while RUNNING. */
    @Override
    public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
        final float speed = instantaneousSpeed.floatValue();
        final SessionSensors session = WorkoutRecorder.instance.session;
        final boolean running = WorkoutRecorder.instance.state == Stopwatch.State.RUNNING;
        if (session != null) {
            // With no session or no SDM_SPEED module, the value is dropped, but the channel is
            // still touched below.
            final SampleHistory speedValues = session.sensorModules.get(SensorType2.SDM_SPEED);
            if (speedValues != null) {
                ScalarReading sink = (ScalarReading) speedValues.sink;
                synchronized (sink) {
                    sink.timestamp = System.currentTimeMillis();
                    sink.value = speed;
                }
                if (running) {
                    // The history holds shorts, so the float speed is converted through
                    // ScalarReading.LOW_RANGE; the sink keeps the full float.
                    speedValues.addValue(ScalarReading.LOW_RANGE.toShort(speed));
                }
            }
        }
        ZalreToPluginService.touchChannel(service, 3);
    }
}
