/*
 * Stand-in for AntPlusWeightScalePcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus),
 * which no registry here serves: a weight scale, asked for a basic measurement or for an advanced
 * one with a user profile. There is no scale here: a request is accepted and answered by nothing.
 */
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusWeightScalePcc extends AntPluginPcc {

    public enum Gender {
        MALE, FEMALE
    }

    public enum WeightScaleRequestStatus {
        SUCCESS, FAIL_PLUGINS_SERVICE_VERSION
    }

    public interface IAdvancedMeasurementFinishedReceiver {
        void onAdvancedMeasurementFinished(long estTimestamp, EnumSet<EventFlag> eventFlags,
                WeightScaleRequestStatus status, AdvancedMeasurement measurement);
    }

    public interface IBasicMeasurementFinishedReceiver {
    }

    public interface IBodyWeightBroadcastReceiver {
    }

    public interface ICapabilitiesRequestFinishedReceiver {
        void onCapabilitiesRequestFinished(long estTimestamp, EnumSet<EventFlag> eventFlags,
                WeightScaleRequestStatus status, int userProfileID, boolean historySupport,
                boolean userProfileExchangeSupport, boolean userProfileSelected);
    }

    public static class AdvancedMeasurement {
        public BigDecimal bodyWeight;
        public BigDecimal hydrationPercentage;
        public BigDecimal bodyFatPercentage;
        public BigDecimal muscleMass;
        public BigDecimal boneMass;
        public BigDecimal activeMetabolicRate;
        public BigDecimal basalMetabolicRate;
    }

    public static class UserProfile {
        public Gender gender;
        public int age;
        public int height;
        public int activityLevel;
    }

    public boolean requestAdvancedMeasurement(IAdvancedMeasurementFinishedReceiver receiver, UserProfile userProfile) {
        return true;
    }

    public boolean requestBasicMeasurement(IBasicMeasurementFinishedReceiver receiver) {
        return true;
    }
}
