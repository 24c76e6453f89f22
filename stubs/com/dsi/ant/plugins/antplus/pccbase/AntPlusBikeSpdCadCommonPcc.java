/*
 * Stand-in for AntPlusBikeSpdCadCommonPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: the common base of the bike speed and bike cadence sensors.
 * sendBatteryStatus hands the sensor's battery report to the subscribed receiver; a test calls it.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage,
                BatteryStatus batteryStatus);
    }

    IBatteryStatusReceiver batteryStatusReceiver;

    public interface IBikeSpdCadAsyncScanResultReceiver extends AsyncScanController.IAsyncScanResultReceiver {
    }

    /**
     * Access to a bike speed or cadence sensor, alone or as one half of a combined speed and
     * cadence sensor; answered as AntPluginPcc describes.
     */
    public static <T extends AntPlusBikeSpdCadCommonPcc> PccReleaseHandle requestAccess(Context context,
            int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor, T pcc,
            IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return AntPluginPcc.requestAccess(context, antDeviceNumber, searchProximityThreshold, pcc,
                resultReceiver, stateReceiver);
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryStatusReceiver = receiver;
    }

    public void sendBatteryStatus(long estTimestamp, BigDecimal batteryVoltage, BatteryStatus batteryStatus) {
        if (batteryStatusReceiver != null) {
            batteryStatusReceiver.onNewBatteryStatus(estTimestamp, EnumSet.noneOf(EventFlag.class), batteryVoltage,
                    batteryStatus);
        }
    }
}
