package app.datepicker;

/**
 * Forwards the selected time to the wrapped callback
 */
public final class ForwardingListener implements TimePickerDialog.OnTimeSetListener {
    public final j.h.a.b_2 wrapped;

    public ForwardingListener(j.h.a.b_2 wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        // Hour and minute are passed through unchanged.
        wrapped.a(hourOfDay, minute);
    }
}
