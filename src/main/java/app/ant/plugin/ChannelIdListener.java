package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; it declares no callback methods itself.
 */
public class ChannelIdListener implements AntPlusBikeCadencePcc.ICalculatedCadenceReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelIdListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
