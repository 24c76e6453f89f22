/*
 * Receives the Date picked in the dialog that showDateOfBirthPicker registers with the builder. It
 * splits the date with a Calendar into year, month and day for
 * BioSettingsFragment.saveDateOfBirth, and a null date throws.
 */
package app.settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Calendar;
import java.util.Date;

public final class DateOfBirthCallback extends Lambda<Unit> implements Function1<Date, Unit> {
    public final BioSettingsFragment fragment;

    public DateOfBirthCallback(BioSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(Date date) {
        if (date == null) {
            Intrinsics.throwJavaNpe("date");
            throw null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The month stays zero-based from Calendar.MONTH, which matches what saveDateOfBirth
        // passes to Calendar.set.
        BioSettingsFragment.saveDateOfBirth(
                fragment,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        return Unit.INSTANCE;
    }
}
