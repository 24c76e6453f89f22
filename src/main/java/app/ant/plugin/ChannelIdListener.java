package app.ant.plugin;

import app.zalreto.environment.a;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; it declares no callback methods itself.
 */
public class ChannelIdListener implements a.a_2 {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelIdListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
