/*
 * Stand-in for AntPlusStrideSdmPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which
 * no registry here serves: a stride-based speed and distance monitor (foot pod). The app's
 * receivers take no callback, so the stand-in only accepts the subscriptions.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

public class AntPlusStrideSdmPcc extends AntPlusLegacyCommonPcc {

    public interface IInstantaneousCadenceReceiver {
    }

    public interface ICalorieDataReceiver {
    }

    public interface IDistanceReceiver {
    }

    public interface IInstantaneousSpeedReceiver {
    }

    public interface ISensorStatusReceiver {
    }

    public interface IStrideCountReceiver {
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
    }

    public void subscribeCalorieDataEvent(ICalorieDataReceiver receiver) {
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
    }

    public void subscribeSensorStatusEvent(ISensorStatusReceiver receiver) {
    }
}
