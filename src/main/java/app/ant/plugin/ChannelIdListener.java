/*
 * Turns the bike cadence that the plugin calculates into a CadenceSample for WorkoutRecorder. It
 * then touches the channel it was built with, so the service sees the sensor as still active.
 */
package app.ant.plugin;

import app.data.CadenceSample;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds the service and a channel number.
 */
public class ChannelIdListener implements AntPlusBikeCadencePcc.ICalculatedCadenceReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelIdListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

    @Override
    public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence) {
        // Only the cadence value is kept; it is stamped with the wall clock at the time it
        // arrives.
        WorkoutRecorder.instance.onCadence(new CadenceSample(calculatedCadence.floatValue(), System.currentTimeMillis()));
        ZalreToPluginService.touchChannel(service, channelNumber);
    }

}
