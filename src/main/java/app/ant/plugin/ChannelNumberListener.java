package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds the service and a channel number; the class declares no callback methods itself.
 */
public class ChannelNumberListener implements AntPlusBikeCadencePcc.IRawCadenceDataReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelNumberListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

}
