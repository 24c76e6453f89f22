/*
 * Stand-in for AntPlusHeartRatePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which
 * no registry here serves: a heart-rate monitor. sendHeartRateData hands one heart-rate event to the
 * subscribed receiver, as the plugin service does when the monitor sends; a test calls it.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {

    public enum DataState {
        LIVE_DATA
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    IHeartRateDataReceiver heartRateDataReceiver;

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateDataReceiver = receiver;
    }

    public void sendHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount,
            BigDecimal heartBeatEventTime) {
        if (heartRateDataReceiver != null) {
            heartRateDataReceiver.onNewHeartRateData(estTimestamp, EnumSet.noneOf(EventFlag.class),
                    computedHeartRate, heartBeatCount, heartBeatEventTime, DataState.LIVE_DATA);
        }
    }
}
