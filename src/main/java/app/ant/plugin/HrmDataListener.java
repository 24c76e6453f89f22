/*
 * Takes heart-rate broadcasts, keeps the latest value in the session's HRM sink and adds it to the
 * history while the stopwatch runs. It then stamps channel 0 with the plugin's timestamp.
 */
package app.ant.plugin;

import app.data.PowerReading;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

public class HrmDataListener implements AntPlusHeartRatePcc.IHeartRateDataReceiver {

    public final ZalreToPluginService service;

    public HrmDataListener(ZalreToPluginService service) {
        this.service = service;
    }

    @Override
    public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
        final int value = computedHeartRate;
        // ignore implausible heart rates
        if (value < 0 || value > 250) {
            return;
        }
        final PowerReading hrmReading = new PowerReading((short) value, System.currentTimeMillis());
        final SessionSensors session = WorkoutRecorder.instance.session;
        // The session and the running flag are read once, so both checks below use the same
        // snapshot.
        final boolean running = WorkoutRecorder.instance.state == Stopwatch.State.RUNNING;
        if (session != null) {
            final SampleHistory hrmValues = session.sensorModules.get(SensorType2.HRM);
            if (hrmValues != null) {
                PowerReading sink = (PowerReading) hrmValues.sink;
                short powerValue;
                // The sink is written under its own lock, so readers never see a timestamp without
                // its matching value. It is updated even when the stopwatch is not running.
                synchronized (hrmReading) {
                    synchronized (sink) {
                        sink.timestamp = hrmReading.getTimestamp();
                        powerValue = sink.power = hrmReading.peak();
                    }
                }
                if (running) {
                    hrmValues.addValue(powerValue);
                }
            }
        }
        // Unlike the other listeners, this one stores the plugin's estTimestamp and does not use
        // the wall clock.
        ZalreToPluginService.setChannelTimestamp(service, 0, estTimestamp);
    }

}
