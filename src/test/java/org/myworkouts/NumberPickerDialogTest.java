/*
 * Shows the dialog over a plain activity, then checks that the negative button leaves the listener
 * untouched and the positive button reports the picker's value. The chosen value is held in a
 * one-element array so that the lambda listener can write to it. A value of -1 there means nothing
 * was reported.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import app.ui.base.NumberPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The number picker dialog hands the chosen number to its listener on "Set" only. */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerDialogTest {

    @Test
    public void setButtonReportsPickedNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        NumberPickerDialog dialog = new NumberPickerDialog(activity, 0);
        int[] chosen = {-1};
        dialog.listener = value -> chosen[0] = value;
        dialog.show();
        // The maximum is raised first because NumberPicker clamps setValue to its current range,
        // and 42 would not fit the default one.
        dialog.picker.setMaxValue(200);
        dialog.picker.setValue(42);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets any callback posted by the button run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, chosen[0]);

        // The dialog is shown again after the cancel, and the picker still holds 42 when Set is
        // pressed.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, chosen[0]);
    }
}
