/*
 * Stand-in for AntPlusBikeSpeedDistancePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: a bike speed sensor, alone or as the speed half of a combined
 * speed and cadence sensor. The speed and distance receivers keep the wheel circumference (metres)
 * they are made with. sendSpeedData hands one wheel event (event time in seconds, wheel revolutions
 * so far) to the subscribed raw receiver and, from the second event on, the speed (m/s) of the last
 * two events and the distance (m) since the first one, both from the wheel circumference, to the
 * calculated receivers; a test calls it.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {

    public abstract static class CalculatedAccumulatedDistanceReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedAccumulatedDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedAccumulatedDistance);
    }

    public abstract static class CalculatedSpeedReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedSpeed);
    }

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public CalculatedSpeedReceiver calculatedSpeedReceiver;
    public CalculatedAccumulatedDistanceReceiver calculatedAccumulatedDistanceReceiver;
    IRawSpeedAndDistanceDataReceiver rawSpeedAndDistanceDataReceiver;
    BigDecimal lastEventTime;
    long firstRevolutions;
    long lastRevolutions;

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        calculatedSpeedReceiver = receiver;
    }

    public void subscribeCalculatedAccumulatedDistanceEvent(CalculatedAccumulatedDistanceReceiver receiver) {
        calculatedAccumulatedDistanceReceiver = receiver;
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawSpeedAndDistanceDataReceiver = receiver;
    }

    public void sendSpeedData(long estTimestamp, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        if (rawSpeedAndDistanceDataReceiver != null) {
            rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(estTimestamp, flags, timestampOfLastEvent,
                    cumulativeRevolutions);
        }
        if (lastEventTime == null) {
            firstRevolutions = cumulativeRevolutions;
        } else if (timestampOfLastEvent.compareTo(lastEventTime) > 0) {
            if (calculatedSpeedReceiver != null) {
                BigDecimal metres = calculatedSpeedReceiver.wheelCircumference
                        .multiply(BigDecimal.valueOf(cumulativeRevolutions - lastRevolutions));
                calculatedSpeedReceiver.onNewCalculatedSpeed(estTimestamp, flags,
                        metres.divide(timestampOfLastEvent.subtract(lastEventTime), 3, RoundingMode.HALF_UP));
            }
            if (calculatedAccumulatedDistanceReceiver != null) {
                calculatedAccumulatedDistanceReceiver.onNewCalculatedAccumulatedDistance(estTimestamp, flags,
                        calculatedAccumulatedDistanceReceiver.wheelCircumference
                                .multiply(BigDecimal.valueOf(cumulativeRevolutions - firstRevolutions)));
            }
        }
        lastEventTime = timestampOfLastEvent;
        lastRevolutions = cumulativeRevolutions;
    }
}
