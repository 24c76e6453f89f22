package app.data;

import java.util.Date;

public interface WorkoutSummary {
    boolean isAutoLap();

    Date getStartDate();

    boolean isPaused();

    boolean isRecording();

    boolean isCompleted();

    boolean isLocked();

    int getBioHeight();

    int getGoalCalories();

    String getUnitTemperature();

    boolean isPressureEnabled();

    boolean isSynced();

    int getLapCount();

    String getTitle();

    int getAntEnvDeviceNr();

    /**
     * Centimetres in an int cap out near 21,474 km (2^31-1 cm).
     */
    int getDistanceCm();

    boolean isIndoor();

    int getCadence();

    boolean isBleHrmEnabled();

    boolean isValid();

    int getGoalFactorIncline();

    String getUnitEnergy();

    int getAntSpdWheelCF();

    String getUnitAltitude();

    int getMaxSpeed();

    boolean isUploaded();

    /**
     * The zone is a byte, so it holds a small zone index rather than a heart rate.
     */
    byte getZone();

    boolean isBioVo2maxAutocalc();

    boolean isGpsEnabled();

    int getWeight();

    int getGoalDuration();

    boolean isHidden();

    String getUnitBodyWeight();

    boolean isFinished();

    int getAntSdmDeviceNr();

    boolean isActive();

    boolean isDirty();

    String getUnitSpeedV();

    String getSource();

    int getAge();

    boolean isGpsFixed();

    boolean isAntSpdEnabled();

    int getLevel();

    int getPace();

    int getAntSncDeviceNr();

    String getBleHrmDevice();

    boolean isOffline();

    int getRestingHeartRate();

    String getLocation();

    int getCount();

    boolean isAntCadEnabled();

    /**
     * This is separate from getDistanceCm, and its unit is not stated here.
     */
    double getDistance();

    boolean isSwimming();

    String getUnitDistance();

    boolean isNew();

    boolean isVisible();

    String getUnitPace();

    int getAntSpdDeviceNr();
}
