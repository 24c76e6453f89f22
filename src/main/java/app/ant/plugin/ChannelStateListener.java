package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; the class declares no callback methods itself.
 */
public class ChannelStateListener implements AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelStateListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
