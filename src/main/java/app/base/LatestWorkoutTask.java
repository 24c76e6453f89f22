/*
 * Loads the newest workout row that is not deleted and has a positive level on a background
 * thread, then copies its fields into the teaser fragment's state and redraws the fragment on the
 * UI thread. doInBackground returns either a Workout or null. onPostExecute turns null into the
 * NONE load state and a workout into LAST, and sets the header text and calls refreshViews in both
 * cases.
 */
package app.base;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.data.Workout;
import app.provider.WorkoutProvider;

import com.goebl.myworkouts.activities.WorkoutTeaserFragment;

import i.v.v;

import org.myworkouts.R;

/**
 * Load latest/last Workout and show in WorkoutTeaserFragment
 */
public class LatestWorkoutTask extends AsyncTask<Void, Void, Object> {

    /** Fragment that needs (re-)bind after load */
    public final WorkoutTeaserFragment fragment;

    public LatestWorkoutTask(WorkoutTeaserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object doInBackground(Void... nothing) {
        // A null context means the fragment is not attached, so this returns null and
        // onPostExecute then sets the NONE state.
        Context context = this.fragment.getContext();
        if (context == null) {
            Log.w("sample-WTF", "aborting findLatest (context=null)");
            return null;
        }

        Workout workout = null;
        // The timestamp is stored on the fragment before the query starts, whether or not a
        // workout is found.
        this.fragment.lastChangeTime = System.currentTimeMillis();
        // LIMIT 1 is appended to the sort order, so at most the one row with the latest exec_date
        // comes back.
        Cursor cursor = context.getContentResolver().query(
                WorkoutProvider.Workouts.contentUri,
                WorkoutProvider.Workouts.projection,
                "deleted = 0  AND level > 0",
                null,
                "exec_date DESC LIMIT 1");
        try {
            if (cursor != null && cursor.moveToNext()) {
                workout = v.workoutFromRow(cursor, false);
            }
        } catch (Exception ex) {
            // A failure while reading the row is only logged, and the task then returns null.
            Log.w("sample-WTF", "findLatest failed " + ex);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return workout;
    }

    @Override
    public void onPostExecute(Object workeredWorkout) {
        Workout workout = (Workout) workeredWorkout;

        if (workout != null) {
            this.fragment.state.loadState = WorkoutTeaserFragment.LoadState.LAST;

            // workout attributes
            this.fragment.state.workoutId = workout.id;
            this.fragment.state.workoutType = workout.type;
            this.fragment.state.level = workout.level;

            this.fragment.state.durationMillis = workout.execDate;
            this.fragment.state.distanceMeters = workout.duration;
            this.fragment.state.cadenceValue = workout.avgHeartRate;
            this.fragment.state.speedValue = workout.maxHeartRate;
            if (workout.data != null) {
                this.fragment.state.hrmSample = workout.data.meta;
            } else {
                this.fragment.state.hrmSample = null;
            }

            this.fragment.state.maxHeartRate = workout.rating;

            // BIO DATA
            if (workout.bio != null) {
                this.fragment.state.avgHeartRate =
                        this.fragment.settings.bioNetCalories ? workout.bio.netCalories : workout.bio.grossCalories;
            } else {
                this.fragment.state.avgHeartRate = 0;
            }

            // state = LAST
            this.fragment.state.loadState = WorkoutTeaserFragment.LoadState.LAST;
        } else {
            this.fragment.state.loadState = WorkoutTeaserFragment.LoadState.NONE;
        }
        // This runs for both outcomes, so the header and the views are refreshed even when no
        // workout was found.
        WorkoutTeaserFragment.setHeaderWorkoutText(this.fragment, R.string.home_header_workout_latest);
        this.fragment.refreshViews();
    }

}
