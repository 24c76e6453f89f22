/*
 * Adapts the date-picker listener interface to a DateSink, forwarding each selected Date unchanged
 * to the callback given at construction.
 */
package app.datepicker;

import java.util.Date;

import event.date.callback.DateSink;

public final class DateCallbackAdapter implements DatePickerDialogBuilder.OnDateSelectedListener {

    public final DateSink callback;

    public DateCallbackAdapter(DateSink callback) {
        this.callback = callback;
    }

    @Override
    public void onDateSelected(Date date) {
        callback.accept(date);
    }
}
