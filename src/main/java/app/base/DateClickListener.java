/*
 * Opens a date picker preset to the workout's execution date and, when a date is chosen, changes
 * only the day, month and year, keeping the time of day. The calendar created in onClick is
 * captured by the local listener class, so the later choice is merged into that same instance. The
 * result is then written back to the workout and shown again through showExecDateTime. The owner's
 * workout must be non-null both at the click and when a date is chosen.
 */
package app.base;

import android.content.Context;
import android.view.View;

import app.data.Workout;
import app.datepicker.DatePickerDialogBuilder;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Calendar;
import java.util.Date;

import org.myworkouts.R;

public final class DateClickListener implements View.OnClickListener {
    public final EditWorkoutFragment owner;
    public final Context context;

    public DateClickListener(EditWorkoutFragment owner, Context context) {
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
        // Fields 1, 2 and 5 are Calendar.YEAR, Calendar.MONTH (zero-based, January is 0) and
        // Calendar.DAY_OF_MONTH.
        DatePickerDialogBuilder builder = new DatePickerDialogBuilder(
                context,
                calendar.get(1),
                calendar.get(2),
                calendar.get(5));
        builder.setTitle(R.string.edit_wo_item_exec_date);

        final class DateSelectedListener extends Lambda<Unit> implements kotlin.jvm.functions.Function1<Date, Unit> {

            public DateSelectedListener() {
                super(1);
            }

            @Override
            public Unit invoke(Date obj) {
                Date date = (Date) obj;
                if (date == null) {
                    Intrinsics.throwJavaNpe("pDate");
                    throw null;
                }
                // A second calendar only pulls the fields out of the chosen Date.
                Calendar execDateCal = Calendar.getInstance();
                execDateCal.setTime(date);
                // Copying just these three fields keeps hour and minute: an execDate at 18:30 and
                // a day chosen three days later give 18:30 on that later day.
                calendar.set(1, execDateCal.get(1));
                calendar.set(2, execDateCal.get(2));
                calendar.set(5, execDateCal.get(5));
                // The workout is read again because the choice happens after onClick has returned.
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
        builder.setOnDateSelectedListener(new DateSelectedListener());
        builder.show();
    }
}
