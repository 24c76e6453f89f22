/*
 * Forwards battery reports from a bike speed or cadence sensor to the service's logBatteryStatus,
 * together with the channel number given at construction.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds the service and a channel number.
 */
public class ChannelStateListener implements AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelStateListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

    @Override
    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage, BatteryStatus batteryStatus) {
        // The voltage and status are passed unchanged; the timestamp and the flags are dropped.
        ZalreToPluginService.logBatteryStatus(service, channelNumber, batteryVoltage, batteryStatus);
    }

}
