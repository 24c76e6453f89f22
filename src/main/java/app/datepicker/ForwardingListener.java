/*
 * Adapts a Kotlin two-argument function to TimePickerDialog.OnTimeSetListener, passing the hour
 * and then the minute as boxed Integers.
 */
package app.datepicker;

/**
 * Forwards the selected time to the wrapped callback
 */
public final class ForwardingListener implements TimePickerDialog.OnTimeSetListener {
    public final kotlin.jvm.functions.Function2 wrapped;

    public ForwardingListener(kotlin.jvm.functions.Function2 wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        wrapped.invoke(hourOfDay, minute);
    }
}
