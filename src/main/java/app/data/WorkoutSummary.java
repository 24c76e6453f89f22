/*
 * Read-only view of a workout's settings and status: biometric data, goal targets and the flags
 * that enable each goal, and unit choices returned as strings. It also covers the enable flags for
 * GPS, pressure, heart rate, cadence and the ANT and BLE sensors, with their device numbers or
 * device strings. Implementations decide where the values come from. Callers only read through
 * these getters, since the interface declares no setters.
 */
package app.data;

import java.util.Date;

public interface WorkoutSummary {
    boolean isHrmEnabled();

    Date getBioDateOfBirth();

    boolean isBioGenderMale();

    boolean isRecording();

    boolean isGoalEnabledIncline();

    boolean isLocked();

    int getBioHeight();

    int getGoalCalories();

    String getUnitTemperature();

    boolean isPressureEnabled();

    boolean isCadenceEnabled();

    int getGoalFactorDistance();

    String getUnitSpeed();

    int getAntEnvDeviceNr();

    int getGoalFactorCount();

    boolean isAntSdmEnabled();

    int getGoalIncline();

    boolean isBleHrmEnabled();

    boolean isGoalEnabledDuration();

    int getGoalFactorIncline();

    String getUnitEnergy();

    /**
     * ANT and BLE wheel CF values are kept apart, so each sensor path can use its own setting.
     */
    int getAntSpdWheelCF();

    String getUnitAltitude();

    int getAntHrmDeviceNr();

    boolean isGoalEnabledCalories();

    byte getAntProximity();

    boolean isBioVo2maxAutocalc();

    boolean isGpsEnabled();

    int getGoalDistance();

    int getGoalDuration();

    boolean isAntHrmEnabled();

    String getUnitBodyWeight();

    boolean isFinished();

    int getAntSdmDeviceNr();

    boolean isAntSncEnabled();

    boolean isGoalEnabled();

    String getUnitSpeedV();

    String getBioVo2max();

    int getBleSpdWheelCF();

    boolean isBioNetCalories();

    boolean isAntSpdEnabled();

    int getAntCadDeviceNr();

    int getGoalFactorDuration();

    int getAntSncDeviceNr();

    String getBleHrmDevice();

    boolean isAntEnvEnabled();

    int getGoalFactorCalories();

    String getBleCadDevice();

    int getGoalCount();

    boolean isAntCadEnabled();

    /**
     * In kg, whatever the body weight unit.
     */
    double getBioWeight();

    boolean isGoalEnabledDistance();

    String getUnitDistance();

    boolean isGoalEnabledCount();

    boolean isBleCadEnabled();

    String getUnitPace();

    int getAntSpdDeviceNr();
}
