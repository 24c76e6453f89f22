/*
 * Opens a time picker preset to the workout's execution hour and minute. On confirmation it writes
 * the new hour and minute into the same captured calendar, so the date and seconds of execDate
 * stay unchanged. The result is stored back on the owner's workout and shown through
 * showExecDateTime. The workout must be non-null both at the click and at confirmation.
 */
package app.base;

import android.content.Context;
import android.view.View;

import app.data.Workout;
import app.datepicker.ForwardingListener;
import app.datepicker.TimePickerDialog;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Calendar;

import org.myworkouts.R;

// edit hour and minutes only
public final class TimeClickListener implements View.OnClickListener {
    public final EditWorkoutFragment owner;
    public final Context context;

    public TimeClickListener(EditWorkoutFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
        Workout workout = owner.workout;
        if (workout == null) {
            Intrinsics.throwJavaNpe();
            throw null;
        }
        calendar.setTimeInMillis(workout.execDate);
        // Fields 11 and 12 are Calendar.HOUR_OF_DAY (0–23) and Calendar.MINUTE.
        TimePickerDialog dialog = new TimePickerDialog(context,
                calendar.get(11),
                calendar.get(12));
        dialog.setTitle(R.string.edit_wo_item_exec_time);

        final class TimeSetListener extends Lambda<Unit> implements kotlin.jvm.functions.Function2<Integer, Integer,
                Unit> {

            public TimeSetListener() {
                super(2);
            }

            @Override
            public Unit invoke(Integer arg1, Integer arg2) {
                // The two boxed arguments arrive as hour first, then minute.
                int hour = ((Number) arg1).intValue();
                int minute = ((Number) arg2).intValue();
                // Example: an execDate of 07:15:42 and a choice of 19:05 give 19:05:42 on the same
                // day.
                calendar.set(11, hour);
                calendar.set(12, minute);
                // The workout is read again because confirmation comes after onClick has returned.
                Workout workout = owner.workout;
                if (workout == null) {
                    Intrinsics.throwJavaNpe();
                    throw null;
                }
                Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
                workout.execDate = calendar.getTimeInMillis();
                owner.showExecDateTime();
                return Unit.INSTANCE;
            }
        }
        // The two-argument function is wrapped in ForwardingListener before being handed to the
        // dialog.
        dialog.setListener(new ForwardingListener(new TimeSetListener()));
        dialog.show();
    }
}
