package app.base;

import android.content.Context;
import android.view.View;

import app.data.Workout;

import j.h.b.b_2;

public final class PreviewClickListener implements View.OnClickListener {
    public final EditWorkoutFragment owner;
    public final Context context;

    public PreviewClickListener(EditWorkoutFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // handleHrAvgChange runs before the workout null check, so it runs even when the click
        // then fails.
        EditWorkoutFragment.handleHrAvgChange(owner);
        Context context = this.context;
        EditWorkoutFragment fragment = this.owner;
        Workout workout = fragment.workout;
        if (workout == null) {
            b_2.d();
            throw null;
        }

        Context context2 = context;
        // fragment.pickerCallback is passed along with the workout's current rating.
        i.v.v.y1(context2, workout.rating, 40, 200, fragment.pickerCallback);
    }
}
