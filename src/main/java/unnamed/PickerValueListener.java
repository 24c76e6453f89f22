/*
 * Keeps a date dialog's day picker limited to the length of the chosen month. Mode 0 is meant for
 * the month picker and mode 1 for the year picker. When either one changes, its new value is
 * combined with the other picker's current value and passed to getDaysInMonth as (year, month).
 * The result becomes the day picker's maximum.
 */
package unnamed;

import android.widget.NumberPicker;

import app.datepicker.DatePickerDialogBuilder;

import kotlin.KotlinNullPointerException;

public final class PickerValueListener implements NumberPicker.OnValueChangeListener {

    public final int mode;
    public final Object owner;

    public PickerValueListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (mode) {
            case 0:
                // update days in picker when picker scrolled/changed
                NumberPicker dayPicker = ((DatePickerDialogBuilder) owner).dayPicker;
                if (dayPicker == null) {
                    throw new KotlinNullPointerException();
                }
                NumberPicker yearPicker = ((DatePickerDialogBuilder) owner).yearPicker;
                if (yearPicker == null) {
                    throw new KotlinNullPointerException();
                }
                // Here newVal is the month and the year comes from the year picker. If the new
                // maximum is below the current day, NumberPicker moves the day down to the new
                // maximum.
                dayPicker.setMaxValue(((DatePickerDialogBuilder) owner).getDaysInMonth(yearPicker.getValue(), newVal));
                break;
            case 1:
                // update days in picker when picker scrolled/changed
                NumberPicker dayPicker2 = ((DatePickerDialogBuilder) owner).dayPicker;
                if (dayPicker2 == null) {
                    throw new KotlinNullPointerException();
                }
                NumberPicker monthPicker = ((DatePickerDialogBuilder) owner).monthPicker;
                if (monthPicker == null) {
                    throw new KotlinNullPointerException();
                }
                // Here newVal is the year and it is paired with the month still shown, so a year
                // change also updates the day limit.
                dayPicker2.setMaxValue(((DatePickerDialogBuilder) owner).getDaysInMonth(newVal, monthPicker.getValue()));
                break;
            default:
                throw new NullPointerException();
        }
    }
}
