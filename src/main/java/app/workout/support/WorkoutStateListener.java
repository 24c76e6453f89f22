package app.workout.support;

/**
 * A component that wants to react when a workout starts/stops should
 * implement this interface.
 */
public interface WorkoutStateListener {
    /**
     * Called when a workout starts. onStop is its counterpart when the workout stops.
     */
    void onStart();
    void onStop();

    /** The live pages' refresh calls: the stopwatch tick and the sensor values. */
    default void updateStopwatch() {
    }

    default void updateValues() {
    }

    /** The map screens' workout callbacks; FullScreenMapActivity's timer calls onWorkoutStateChanged. */
    default void onWorkoutStateChanged() {
    }

    default void onWorkoutStopped() {
    }

    default void onWorkoutDataChanged() {
    }
}
