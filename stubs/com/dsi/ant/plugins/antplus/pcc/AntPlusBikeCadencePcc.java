/*
 * Stand-in for AntPlusBikeCadencePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: a bike cadence sensor, alone or as the cadence half of a combined
 * speed and cadence sensor. The app's receivers take no callback, so the stand-in only accepts
 * the subscriptions.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface ICalculatedCadenceReceiver {
    }

    public interface IRawCadenceDataReceiver {
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
    }
}
