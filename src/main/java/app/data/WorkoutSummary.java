package app.data;

import java.util.Date;

public interface WorkoutSummary {
    boolean isAutoLap();

    Date getStartDate();

    boolean isPaused();

    boolean isRecording();

    boolean isCompleted();

    boolean isLocked();

    int getCalories();

    int getHeartRate();

    String getNotes();

    boolean isFavorite();

    boolean isSynced();

    int getLapCount();

    String getTitle();

    int getMovingTime();

    /**
     * Centimetres in an int cap out near 21,474 km (2^31-1 cm).
     */
    int getDistanceCm();

    boolean isIndoor();

    int getCadence();

    boolean isMarked();

    boolean isValid();

    int getElevationGain();

    String getSport();

    int getAvgPower();

    String getDeviceName();

    int getMaxSpeed();

    boolean isUploaded();

    /**
     * The zone is a byte, so it holds a small zone index rather than a heart rate.
     */
    byte getZone();

    boolean isEnabled();

    boolean isAlarmOn();

    int getWeight();

    int getTemperature();

    boolean isHidden();

    String getDescription();

    boolean isFinished();

    int getSteps();

    boolean isActive();

    boolean isDirty();

    String getUuid();

    String getSource();

    int getAge();

    boolean isGpsFixed();

    boolean isStarred();

    int getLevel();

    int getPace();

    int getRank();

    String getCategory();

    boolean isOffline();

    int getRestingHeartRate();

    String getLocation();

    int getCount();

    boolean isCompressed();

    /**
     * This is separate from getDistanceCm, and its unit is not stated here.
     */
    double getDistance();

    boolean isSwimming();

    String getName();

    boolean isNew();

    boolean isVisible();

    String getComment();

    int getCycles();
}
