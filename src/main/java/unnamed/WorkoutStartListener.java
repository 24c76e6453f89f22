/*
 * Click handler for the edit-workout fragment's save and settings actions. Mode 0 stores the form
 * into the workout. In STOP_WO or EDIT_WO, when the workout has a heart-rate series, it also
 * recalculates the zone bounds. It then stamps the update time, clears lastSynced and reports the
 * workout to the callback. Mode 1 only tells the callback that a setting changed. Both modes read
 * all their state from the fragment passed as owner.
 */
package unnamed;

import android.view.View;

import app.base.EditWorkoutFragment;
import app.data.HistogramData;
import app.data.HrZone;
import app.data.Workout;
import app.data.WorkoutData;
import app.data.WorkoutLevels;
import app.data.ZoneBounds;

import com.goebl.myworkouts.MyWorkoutsApp;

import kotlin.KotlinNullPointerException;

import i.v.v;

import java.util.Arrays;

public final class WorkoutStartListener implements View.OnClickListener {

    public final int mode;
    public final Object owner;

    public WorkoutStartListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ((EditWorkoutFragment) owner).saveFields();

                // in STOP_WO or EDIT_WO, recompute the heart-rate zone bounds if available
                EditWorkoutFragment.Mode workoutMode = ((EditWorkoutFragment) owner).mode;
                // Other modes skip the bounds step and go straight to the timestamp update.
                if (workoutMode == EditWorkoutFragment.Mode.STOP_WO || workoutMode == EditWorkoutFragment.Mode.EDIT_WO) {
                    WorkoutData data;
                    if ((((EditWorkoutFragment) owner).workout != null) && ((data = ((EditWorkoutFragment) owner).workout.data) != null)) {
                        HistogramData hrm = data.heartRateSeries;
                        if (hrm != null) {
                            int[] currentBounds = hrm.bounds;
                            int minToPass = ((EditWorkoutFragment) owner).minHrLimit;
                            int maxToPass = ((EditWorkoutFragment) owner).maxHrLimit;
                            int fromToPass;
                            int tilToPass;
                            // With individual limits, the two values are put in order so swapped
                            // inputs still give a valid range. For example, hrMinFreq 160 and
                            // hrMaxFreq 120 give from 120 and til 160.
                            if (((EditWorkoutFragment) owner).useIndividualHr) {
                                int fromHr = ((EditWorkoutFragment) owner).hrMinFreq;
                                int tilHr = ((EditWorkoutFragment) owner).hrMaxFreq;
                                fromToPass = Math.min(fromHr, tilHr);
                                tilToPass = Math.max(fromHr, tilHr);
                            } else {
                                // Otherwise the range comes from the app's workout levels at index
                                // workout.level, so that level must be a valid index into levels.
                                final MyWorkoutsApp myApp = MyWorkoutsApp.instance;
                                final WorkoutLevels LEVELS = myApp.getWorkoutLevels();
                                HrZone[] levels = LEVELS.levels;
                                Workout levelWorkout = ((EditWorkoutFragment) owner).workout;
                                if (levelWorkout == null) {
                                    throw new KotlinNullPointerException();
                                }
                                HrZone workoutLevel = levels[levelWorkout.level];
                                fromToPass = workoutLevel.hrFrom;
                                tilToPass = workoutLevel.hrTil;
                            }
                            // The fragment's overall limits form the outer range and the chosen
                            // range sits inside it, with every factor and the middle factor set to
                            // 0.2.
                            ZoneBounds zoneBounds = new ZoneBounds((short) minToPass, (short) maxToPass);
                            zoneBounds.setRange((short) fromToPass, (short) tilToPass);
                            zoneBounds.setAllFactors(0.2F);
                            zoneBounds.midFactor = 0.2F;
                            int[] possibleBounds = zoneBounds.computeBoundaries();
                            // Only a real change marks the series for recomputation and flags the
                            // workout data as changed. Equal bounds leave both untouched.
                            if (Arrays.equals(currentBounds, possibleBounds) == false) {
                                hrm.computed = false;
                                hrm.bounds = possibleBounds;
                                Workout changedWorkout = ((EditWorkoutFragment) owner).workout;
                                if (changedWorkout == null) {
                                    throw new KotlinNullPointerException();
                                }
                                changedWorkout.dataChanged = true;
                            }
                        }
                    }
                }

                // update timestamp
                Workout updatedWorkout = ((EditWorkoutFragment) owner).workout;
                // Unlike the bounds step, these steps need a workout and throw when it is null.
                if (updatedWorkout == null) {
                    throw new KotlinNullPointerException();
                }
                updatedWorkout.lastUpdated = v.lastUpdatedNow();
                // reset lastSynced
                Workout syncedWorkout = ((EditWorkoutFragment) owner).workout;
                if (syncedWorkout == null) {
                    throw new KotlinNullPointerException();
                }
                syncedWorkout.lastSynced = 0L;

                // The callback is optional; without one, the changes stay on the workout object
                // only.
                if (((EditWorkoutFragment) owner).callback != null) {
                    ((EditWorkoutFragment) owner).callback.onWorkoutUpdated(((EditWorkoutFragment) owner).workout);
                }
                break;
            case 1:
                // Mode 1 notifies only when a callback is set and otherwise does nothing.
                EditWorkoutFragment.EditWorkoutCallback callback = ((EditWorkoutFragment) owner).callback;
                if (callback != null) {
                    callback.onSettingChanged(true);
                    break;
                } else {
                    break;
                }
            default:
                throw new NullPointerException();
        }
    }
}
