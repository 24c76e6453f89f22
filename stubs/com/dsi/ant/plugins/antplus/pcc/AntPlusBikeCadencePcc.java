/*
 * Stand-in for AntPlusBikeCadencePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: a bike cadence sensor, alone or as the cadence half of a combined
 * speed and cadence sensor. sendCadenceData hands one crank event (event time in seconds, crank
 * revolutions so far) to the subscribed raw receiver and, from the second event on, the cadence
 * calculated from the last two events to the calculated receiver; a test calls it.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    ICalculatedCadenceReceiver calculatedCadenceReceiver;
    IRawCadenceDataReceiver rawCadenceDataReceiver;
    BigDecimal lastEventTime;
    long lastRevolutions;

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        calculatedCadenceReceiver = receiver;
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawCadenceDataReceiver = receiver;
    }

    public void sendCadenceData(long estTimestamp, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        if (rawCadenceDataReceiver != null) {
            rawCadenceDataReceiver.onNewRawCadenceData(estTimestamp, flags, timestampOfLastEvent, cumulativeRevolutions);
        }
        if (calculatedCadenceReceiver != null && lastEventTime != null
                && timestampOfLastEvent.compareTo(lastEventTime) > 0) {
            BigDecimal rpm = BigDecimal.valueOf((cumulativeRevolutions - lastRevolutions) * 60)
                    .divide(timestampOfLastEvent.subtract(lastEventTime), 2, RoundingMode.HALF_UP);
            calculatedCadenceReceiver.onNewCalculatedCadence(estTimestamp, flags, rpm);
        }
        lastEventTime = timestampOfLastEvent;
        lastRevolutions = cumulativeRevolutions;
    }
}
