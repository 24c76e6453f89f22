/*
 * On click, refreshes the fragment's average heart rate through updateHrAvg, then calls
 * showNumberPicker with bounds 40 and 200.
 */
package app.base;

import android.content.Context;
import android.view.View;

import app.data.Workout;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewClickListener implements View.OnClickListener {
    public final EditWorkoutFragment owner;
    public final Context context;

    public PreviewClickListener(EditWorkoutFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // This runs before the workout is read for the picker's arguments.
        EditWorkoutFragment.updateHrAvg(owner);
        Context context = this.context;
        EditWorkoutFragment fragment = this.owner;
        Workout workout = fragment.workout;
        if (workout == null) {
            Intrinsics.throwJavaNpe();
            throw null;
        }

        Context context2 = context;
        // fragment.hrAvgSetter is passed along with the workout's current rating.
        i.v.v.showNumberPicker(context2, workout.rating, 40, 200, fragment.hrAvgSetter);
    }
}
