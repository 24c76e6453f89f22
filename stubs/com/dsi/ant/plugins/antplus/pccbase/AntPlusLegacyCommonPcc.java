/*
 * Stand-in for AntPlusLegacyCommonPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: the base of the older sensor profiles, which report their
 * cumulative operating time.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    /** The stand-in has no sensor that reports an operating time. */
    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver) {
    }
}
