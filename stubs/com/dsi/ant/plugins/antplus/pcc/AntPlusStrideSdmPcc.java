/*
 * Stand-in for AntPlusStrideSdmPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which
 * no registry here serves: a stride-based speed and distance monitor (foot pod). sendStrideData
 * hands one reading of the foot pod to the subscribed receivers, as the plugin service does when the
 * foot pod sends; a test calls it. The sensor status is never sent.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusStrideSdmPcc extends AntPlusLegacyCommonPcc {

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface ICalorieDataReceiver {
        void onNewCalorieData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeCalories);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface ISensorStatusReceiver {
    }

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    IInstantaneousSpeedReceiver speedReceiver;
    IInstantaneousCadenceReceiver cadenceReceiver;
    ICalorieDataReceiver calorieReceiver;
    IStrideCountReceiver strideReceiver;
    IDistanceReceiver distanceReceiver;

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeCalorieDataEvent(ICalorieDataReceiver receiver) {
        calorieReceiver = receiver;
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    public void subscribeSensorStatusEvent(ISensorStatusReceiver receiver) {
    }

    /** Speed in m/s, cadence in strides per minute, distance in metres, as the foot pod counts them. */
    public void sendStrideData(long estTimestamp, BigDecimal speed, BigDecimal cadence, long cumulativeStrides,
            BigDecimal cumulativeDistance, long cumulativeCalories) {
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        if (speedReceiver != null) speedReceiver.onNewInstantaneousSpeed(estTimestamp, flags, speed);
        if (cadenceReceiver != null) cadenceReceiver.onNewInstantaneousCadence(estTimestamp, flags, cadence);
        if (strideReceiver != null) strideReceiver.onNewStrideCount(estTimestamp, flags, cumulativeStrides);
        if (distanceReceiver != null) distanceReceiver.onNewDistance(estTimestamp, flags, cumulativeDistance);
        if (calorieReceiver != null) calorieReceiver.onNewCalorieData(estTimestamp, flags, cumulativeCalories);
    }
}
