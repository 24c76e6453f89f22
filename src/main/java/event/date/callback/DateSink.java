package event.date.callback;

import java.util.Date;

import kotlin.Unit;

/**
 * Takes a date picked in a date dialog (app.datepicker.DateCallbackAdapter hands each one on).
 * It returns Kotlin's Unit, as the app's date callbacks do.
 */
public interface DateSink {

    Unit accept(Date date);
}
