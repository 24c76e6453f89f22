package app.ant.plugin;

import app.search.c;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; the class declares no callback methods itself.
 */
public class ChannelStateListener implements c.b_2 {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelStateListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
