/*
 * Focus listener that validates one of the fragment's heart-rate text fields whenever focus moves
 * into or out of it. The mode picks the field, 0 for the minimum and 1 for the maximum. Both cases
 * pass the field to the fragment's static validateHrInput with false as the last argument.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import app.base.EditWorkoutFragment;

import kotlin.KotlinNullPointerException;

public final class EditTextFocusListener implements View.OnFocusChangeListener {

    public final int mode;
    public final Object owner;

    public EditTextFocusListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean gainFocus) {
        // gainFocus is ignored, so validation runs on both focus gain and focus loss. Other modes
        // throw.
        switch (mode) {
            case 0:
                // validate user edits when focus changes
                EditText hrMinEdit = ((EditWorkoutFragment) owner).hrMinEdit;
                // A missing field throws instead of being skipped.
                if (hrMinEdit == null) {
                    throw new KotlinNullPointerException();
                }
                EditWorkoutFragment.validateHrInput((EditWorkoutFragment) owner, hrMinEdit, false);
                break;
            case 1:
                // validate user edits when focus changes
                EditText hrMaxEdit = ((EditWorkoutFragment) owner).hrMaxEdit;
                if (hrMaxEdit == null) {
                    throw new KotlinNullPointerException();
                }
                EditWorkoutFragment.validateHrInput((EditWorkoutFragment) owner, hrMaxEdit,
                        false);
                break;
            default:
                throw new NullPointerException();
        }
    }
}
