package app.ant.plugin;

import app.zalreto.environment.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; the class declares no callback methods itself.
 */
public class ChannelSearchStatusListener implements b_2.c {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelSearchStatusListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
