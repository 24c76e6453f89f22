package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; the class declares no callback methods itself.
 */
public class ChannelSearchStatusListener implements AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelSearchStatusListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
