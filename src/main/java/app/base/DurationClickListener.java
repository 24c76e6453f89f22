/*
 * Opens an hours-minutes-seconds picker dialog with OK and Cancel buttons. OK is handled by
 * DurationDialogListener, which reads the picker stored on the builder; Cancel has no listener and
 * only closes the dialog.
 */
package app.base;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.datepicker.HmsPickerDialogBuilder;

import kotlin.jvm.internal.Intrinsics;

import org.myworkouts.R;

import xyz.aprildown.hmspickerview.HmsPickerView;

public final class DurationClickListener implements View.OnClickListener {
    public final EditWorkoutFragment owner;
    public final Context context;

    public DurationClickListener(EditWorkoutFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        HmsPickerDialogBuilder pickerBuilder = new HmsPickerDialogBuilder(context);
        DurationDialogListener listener = new DurationDialogListener(pickerBuilder, this);
        pickerBuilder.builder.setPositiveButton(android.R.string.ok, listener);
        pickerBuilder.builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = pickerBuilder.builder.show();
        // The picker is looked up after show(), since the dialog's content exists only once it is
        // shown; it is stored before any OK click can read it.
        pickerBuilder.picker = (HmsPickerView) dialog.findViewById(R.id.hmsPickerView);
        Intrinsics.checkNotNullExpressionValue(dialog, "dialogB.show().also { hm\u2026yId(R.id.hmsPickerView) }");
    }
}
