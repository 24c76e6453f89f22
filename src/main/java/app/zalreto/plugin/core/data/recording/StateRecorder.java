package app.zalreto.plugin.core.data.recording;

import app.zalreto.environment.Channel.Capability;
import app.zalreto.environment.ChannelData;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Keeps only the latest event's values; rssi is not stored.
 */
public class StateRecorder implements ChannelData.DataListener {

    /* ATTRIBUTES */
    public long timestamp = -1;
    public int channel;
    public long elapsed = -1;
    public EnumSet<Capability> flags;
    public ChannelData.Source priority;

    public ChannelData.DataListener delegate;

    /* INITIALIZATION */

    public StateRecorder(ChannelData.DataListener listener) {
        this.delegate = listener;
    }

    /* INTERFACE IMPLEMENTATION */

    @Override
    public void onEvent(long timestamp, EnumSet<Capability> flags, int channel, long elapsedMs, BigDecimal rssi, ChannelData.Source priority) {
        this.timestamp   = timestamp;
        // The set is stored as passed, not copied.
        this.flags       = flags;
        this.channel     = channel;
        this.elapsed     = elapsedMs;
        this.priority    = priority;
    }

}
