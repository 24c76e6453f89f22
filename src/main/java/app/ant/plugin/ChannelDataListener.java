/*
 * Passes the cumulative operating time from a legacy ANT+ sensor to the service, tagged with this
 * listener's channel number. The third argument, arg2, is the time that is forwarded.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.util.EnumSet;

public class ChannelDataListener implements AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelDataListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

    @Override
    public void onNewCumulativeOperatingTime(long arg0, EnumSet<EventFlag> arg1, long arg2) {
        // The constant 2 is passed through unchanged; the service decides what it means.
        ZalreToPluginService.reportOperatingTime(service, channelNumber, arg2, 2);
    }

}
