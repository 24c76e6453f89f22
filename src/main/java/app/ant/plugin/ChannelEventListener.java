/*
 * Passes the cumulative operating time from a legacy ANT+ sensor to the service on the fixed
 * channel 0. Only arg2 is forwarded; the timestamp and the flags are dropped.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.util.EnumSet;

public class ChannelEventListener implements AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver {

    public final ZalreToPluginService service;

    public ChannelEventListener(ZalreToPluginService service) {
        this.service = service;
    }

    @Override
    public void onNewCumulativeOperatingTime(long arg0, EnumSet<EventFlag> arg1, long arg2) {
        final int channelNumber = 0;
        ZalreToPluginService.reportOperatingTime(service, channelNumber, arg2, 2);
    }

}
