/*
 * Alert dialog that lets the user pick a number with a NumberPicker taken from a layout. The
 * positive button's handler is the dialog itself, and it passes the picker's value to the optional
 * listener. The cancel button has no handler, so it just closes the dialog.
 */
package app.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;

import androidx.appcompat.app.AlertDialog;

import org.myworkouts.R;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    @Nullable
    public NumberSelectListener listener;

    public NumberPicker picker;

    public NumberPickerDialog(final Context context, final int value) {
        super(context, 0);
        final CharSequence setNumber = context.getText(R.string.dialog_set_number);
        setButton(BUTTON_POSITIVE, setNumber, this);
        final CharSequence cancel = context.getText(R.string.dialog_cancel);
        // A null listener means pressing cancel only dismisses the dialog, and no number is
        // reported.
        setButton(BUTTON_NEGATIVE, cancel, (DialogInterface.OnClickListener) null);
        setTitle(context.getText(R.string.dialog_picker_title));
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the dialog keeps its title and buttons but has no picker view.
        if (null == inflater) return;
        final View view = inflater.inflate(R.layout.dialog_number_picker, null);
        setView(view);
        picker = (NumberPicker) view.findViewById(R.id.num_picker);
        picker.setValue(value);
        picker.invalidate();
        // The picker saves its own state rather than through its parent.
        picker.setSaveFromParentEnabled(false);
        picker.setSaveEnabled(true);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The listener is read into a local once, so it cannot become null between the check and
        // the call.
        final NumberSelectListener tmp = listener;
        if (null != tmp) {
            tmp.onNumberSelected(picker.getValue());
        }
    }
}
