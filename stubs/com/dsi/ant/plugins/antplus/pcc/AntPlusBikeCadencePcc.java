/*
 * Stand-in for AntPlusBikeCadencePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: a bike cadence sensor, alone or as the cadence half of a combined
 * speed and cadence sensor. The app's receivers take no callback, so the stand-in only accepts
 * the subscriptions; access and search are answered as AntPluginPcc describes.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface ICalculatedCadenceReceiver {
    }

    public interface IRawCadenceDataReceiver {
    }

    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return AntPluginPcc.requestAccess(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusBikeCadencePcc(), resultReceiver, stateReceiver);
    }

    public static AsyncScanController<AntPlusBikeCadencePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, IBikeSpdCadAsyncScanResultReceiver receiver) {
        return AntPluginPcc.requestAsyncScanController(context, searchProximityThreshold,
                new AntPlusBikeCadencePcc(), receiver);
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
    }
}
