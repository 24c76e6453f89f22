package app.base;

import android.view.View;
import android.widget.EditText;

import j.h.b.b_2;

public final class DateFocusListener implements View.OnFocusChangeListener {
    public final EditWorkoutFragment host;

    public DateFocusListener(EditWorkoutFragment host) {
        this.host = host;
    }

    @Override
    public final void onFocusChange(View view, boolean gotFocus) {
        EditText editView = host.hrmAvgEdit;
        // A null hrmAvgEdit never reaches the validation call.
        if (editView == null) {
            b_2.d();
            throw null;
        }
        EditWorkoutFragment.access$validateHrInput(host, editView, true);
    }
}
