/*
 * Stand-in for AntPlusBikeSpdCadCommonPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: the common base of the bike speed and bike cadence sensors.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {

    public interface IBatteryStatusReceiver {
    }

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
    }
}
