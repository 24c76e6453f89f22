/*
 * Feeds the raw cumulative crank revolution count from a bike cadence sensor into
 * WorkoutRecorder's CRANK_REVS counter. It then touches its channel.
 */
package app.ant.plugin;

import app.data.Counter;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds the service and a channel number.
 */
public class ChannelNumberListener implements AntPlusBikeCadencePcc.IRawCadenceDataReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelNumberListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

    @Override
    public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
        // The cumulative count is passed as it arrives; timestampOfLastEvent and estTimestamp are
        // not used.
        WorkoutRecorder.instance.recordTime(Counter.CounterType.CRANK_REVS, cumulativeRevolutions);
        ZalreToPluginService.touchChannel(service, channelNumber);
    }

}
