/*
 * Stand-in for AntPlusBikeSpdCadCommonPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: the common base of the bike speed and bike cadence sensors.
 */
package com.dsi.ant.plugins.antplus.pccbase;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {

    public interface IBatteryStatusReceiver {
    }

    public interface IBikeSpdCadAsyncScanResultReceiver extends AsyncScanController.IAsyncScanResultReceiver {
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
    }
}
