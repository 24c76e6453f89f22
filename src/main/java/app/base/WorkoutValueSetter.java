/*
 * Applies a number chosen in a picker to an EditWorkoutFragment: it stores the value in the field
 * chosen by the index and refreshes the matching text view.
 */
package app.base;

import android.widget.EditText;

import app.data.NumberUtils;
import app.data.Workout;
import app.ui.base.NumberSelectListener;

// Applies a picked number: 0 = average heart rate, 1 = maximum, 2 = minimum
public final class WorkoutValueSetter implements NumberSelectListener {
    /**
     * 0 selects the average rating, 1 the maximum of the range and 2 the minimum.
     */
    public final int which;
    public final Object owner;

    @Override
    public final void onNumberSelected(int n) {
        int i = which;
        // Any other index reaches throw null, which throws a NullPointerException.
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    throw null;
                }
                ((EditWorkoutFragment) owner).hrMinFreq = NumberUtils.toShort(n);
                EditWorkoutFragment fragment = (EditWorkoutFragment) owner;
                int hrMinFreq = fragment.hrMinFreq;
                EditText hrMinEdit = fragment.hrMinEdit;
                hrMinEdit.setText(String.valueOf(hrMinFreq));
                return;
            }
            ((EditWorkoutFragment) owner).hrMaxFreq = NumberUtils.toShort(n);
            EditWorkoutFragment fragment = (EditWorkoutFragment) owner;
            int hrMaxFreq = fragment.hrMaxFreq;
            EditText hrMaxEdit = fragment.hrMaxEdit;
            hrMaxEdit.setText(String.valueOf(hrMaxFreq));
            return;
        }
        EditWorkoutFragment fragment = (EditWorkoutFragment) owner;
        Workout workout = fragment.workout;
        // The rating is stored as given, without NumberUtils.toShort, and the field is then
        // redrawn from it.
        workout.rating = n;
        fragment.updateHrAvgField();
    }

    public WorkoutValueSetter(int which, Object owner) {
        this.which = which;
        this.owner = owner;
    }
}
