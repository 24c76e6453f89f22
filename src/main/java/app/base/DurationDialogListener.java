/*
 * Converts the picked hours, minutes and seconds into a workout duration in milliseconds. When the
 * total is over eighteen hours it shows a toast instead and leaves the workout unchanged.
 */
package app.base;

import android.content.DialogInterface;
import android.widget.Toast;

import app.data.Workout;
import app.datepicker.HmsPickerDialogBuilder;

import kotlin.jvm.internal.Intrinsics;

import org.myworkouts.R;

import xyz.aprildown.hmspickerview.HmsPickerView;

public final class DurationDialogListener implements DialogInterface.OnClickListener {
    public final HmsPickerDialogBuilder pickerBuilder;
    public final DurationClickListener clickListener;

    public DurationDialogListener(HmsPickerDialogBuilder pickerBuilder, DurationClickListener clickListener) {
        this.pickerBuilder = pickerBuilder;
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int p1) {
        HmsPickerView picker = pickerBuilder.picker;
        if (picker == null) {
            Intrinsics.throwJavaNpe();
            throw null;
        }
        // Total seconds: 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
        int secs = picker.getHours() * 60 * 60 + picker.getMinutes() * 60 + picker.getSeconds();
        // more than 18 hours
        if (secs / 60 > 18 * 60) {
            Toast.makeText(clickListener.context, R.string.workout_invalid_duration, Toast.LENGTH_LONG).show();
        } else {
            EditWorkoutFragment owner = clickListener.owner;
            Workout workout = owner.workout;
            if (workout == null) {
                Intrinsics.throwJavaNpe();
                throw null;
            }
            // The value is widened to long before multiplying, so 3723 s becomes 3,723,000 ms;
            // showDuration then refreshes the display.
            workout.duration = (long) secs * 1000L;
            owner.showDuration();
        }
    }
}
