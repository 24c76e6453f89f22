package app.ant.plugin;

import app.zalreto.environment.a;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; the class declares no callback methods itself.
 */
public class ChannelNumberListener implements a.b_2 {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelNumberListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
