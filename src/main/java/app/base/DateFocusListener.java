/*
 * Runs the fragment's heart-rate validation on hrAvgEdit each time focus changes, whether gained
 * or lost, passing true as the third argument.
 */
package app.base;

import android.view.View;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

public final class DateFocusListener implements View.OnFocusChangeListener {
    public final EditWorkoutFragment host;

    public DateFocusListener(EditWorkoutFragment host) {
        this.host = host;
    }

    @Override
    public final void onFocusChange(View view, boolean gotFocus) {
        // The fragment's field is read, not the view passed in.
        EditText editView = host.hrAvgEdit;
        // A null hrAvgEdit never reaches the validation call.
        if (editView == null) {
            Intrinsics.throwJavaNpe();
            throw null;
        }
        EditWorkoutFragment.validateHrInput(host, editView, true);
    }
}
