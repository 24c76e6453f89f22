/*
 * Records the fields of the latest heart-rate event into public fields, then passes the event on
 * unchanged to the delegate, if one was given. rssi is forwarded but not stored.
 */
package app.zalreto.plugin.core.data.recording;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

public class StateRecorder implements AntPlusHeartRatePcc.IHeartRateDataReceiver {

    /* ATTRIBUTES */
    public long timestamp = -1;
    public int channel;
    public long elapsed = -1;
    public EnumSet<EventFlag> flags;
    public AntPlusHeartRatePcc.DataState priority;

    public AntPlusHeartRatePcc.IHeartRateDataReceiver delegate;

    /* INITIALIZATION */

    public StateRecorder(AntPlusHeartRatePcc.IHeartRateDataReceiver listener) {
        this.delegate = listener;
    }

    /* INTERFACE IMPLEMENTATION */

    @Override
    public void onNewHeartRateData(long timestamp, EnumSet<EventFlag> flags, int channel, long elapsedMs, BigDecimal rssi, AntPlusHeartRatePcc.DataState priority) {
        this.timestamp   = timestamp;
        this.flags       = flags;
        this.channel     = channel;
        this.elapsed     = elapsedMs;
        this.priority    = priority;
        // A null listener is allowed; the event is then only recorded.
        if (delegate != null) {
            delegate.onNewHeartRateData(timestamp, flags, channel, elapsedMs, rssi, priority);
        }
    }

}
