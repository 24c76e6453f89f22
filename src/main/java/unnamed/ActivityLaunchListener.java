/*
 * Click handler that, depending on its mode, starts one of three chooser activities from an
 * edit-workout fragment and waits for a result. The owner is cast to EditWorkoutFragment on every
 * click, so it must be one for each mode in use.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import app.base.EditWorkoutFragment;

import com.goebl.myworkouts.levels.WorkoutLevelChooserActivity;
import com.goebl.myworkouts.preferences.SensorProfileChooserActivity;
import com.goebl.myworkouts.types.QuasaLixListDialog;

public final class ActivityLaunchListener implements View.OnClickListener {
    /**
     * Selects the chooser: 0 for the workout type, 1 for the sensor profile, 2 for the workout
     * level. Any other value makes onClick throw.
     */
    public final int mode;
    public final Object owner;

    public ActivityLaunchListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Each case starts its activity with its own request code, which Android returns together
        // with the activity's result.
        Intent intent;
        switch (mode) {
            case 0:
                // call activity to pick type of workout
                intent = new Intent(((EditWorkoutFragment) owner).getContext(),
                        QuasaLixListDialog.class);
                ((EditWorkoutFragment) owner).startActivityForResult(intent, 21121);
                break;
            case 1:
                // Intent for picking a sensor profile
                intent = new Intent(((EditWorkoutFragment) owner).getContext(),
                        SensorProfileChooserActivity.class);
                ((EditWorkoutFragment) owner).startActivityForResult(intent, 21123);
                break;
            case 2:
                // Intent for calling workout levels list
                intent = new Intent(((EditWorkoutFragment) owner).getContext(),
                        WorkoutLevelChooserActivity.class);
                ((EditWorkoutFragment) owner).startActivityForResult(intent, 21122);
                break;
            default:
                throw new NullPointerException();
        }
    }
}
