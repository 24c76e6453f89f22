/*
 * Stand-in for AntPlusBikeSpeedDistancePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: a bike speed sensor, alone or as the speed half of a combined
 * speed and cadence sensor. The speed and distance receivers keep the wheel circumference (metres)
 * they are made with; the stand-in keeps the subscribed ones and sends no data.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import java.math.BigDecimal;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {

    public static class CalculatedAccumulatedDistanceReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedAccumulatedDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }
    }

    public static class CalculatedSpeedReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }
    }

    public interface IRawSpeedAndDistanceDataReceiver {
    }

    public CalculatedSpeedReceiver calculatedSpeedReceiver;
    public CalculatedAccumulatedDistanceReceiver calculatedAccumulatedDistanceReceiver;

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        calculatedSpeedReceiver = receiver;
    }

    public void subscribeCalculatedAccumulatedDistanceEvent(CalculatedAccumulatedDistanceReceiver receiver) {
        calculatedAccumulatedDistanceReceiver = receiver;
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
    }
}
