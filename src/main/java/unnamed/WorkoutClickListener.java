/*
 * Click handler for the heart-rate controls of the edit-workout fragment. Modes 0 and 1 first call
 * the fragment's updateHrMin or updateHrMax. They then pass the current minimum or maximum, the
 * fragment's allowed range and the matching setter to v.showNumberPicker. Mode 2 turns individual
 * limits on or off.
 */
package unnamed;

import android.view.View;

import app.base.EditWorkoutFragment;

import i.v.v;

public final class WorkoutClickListener implements View.OnClickListener {

    public final int mode;
    public final Object owner;

    public WorkoutClickListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // Runs before hrMinFreq is read, so the value passed on is whatever this update
                // leaves in the field; updateHrMax plays the same role for mode 1.
                EditWorkoutFragment.updateHrMin((EditWorkoutFragment) owner);
                v.showNumberPicker(((EditWorkoutFragment) owner).getContext(), ((EditWorkoutFragment) owner).hrMinFreq,
                        ((EditWorkoutFragment) owner).minHrLimit, ((EditWorkoutFragment) owner).maxHrLimit,
                        ((EditWorkoutFragment) owner).hrMinSetter
                );
                break;
            case 1:
                EditWorkoutFragment.updateHrMax((EditWorkoutFragment) owner);
                v.showNumberPicker(((EditWorkoutFragment) owner).getContext(), ((EditWorkoutFragment) owner).hrMaxFreq,
                        ((EditWorkoutFragment) owner).minHrLimit, ((EditWorkoutFragment) owner).maxHrLimit,
                        ((EditWorkoutFragment) owner).hrMaxSetter
                );
                break;
            case 2:
                // toggle individual heart-rate limits
                ((EditWorkoutFragment) owner).useIndividualHr = !((EditWorkoutFragment) owner).useIndividualHr;
                ((EditWorkoutFragment) owner).updateIndividualVisibility();
                break;
            default:
                throw new NullPointerException();
        }
    }
}
