/*
 * Holds a Material alert dialog builder whose content view is the h/m/s picker layout. The context
 * passed in is kept and used to create the builder.
 */
package app.datepicker;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.myworkouts.R;

import xyz.aprildown.hmspickerview.HmsPickerView;

public final class HmsPickerDialogBuilder {
    public final Context context;
    /**
     * Declared but never assigned within this class.
     */
    public HmsPickerView picker;

    public final MaterialAlertDialogBuilder builder;

    public HmsPickerDialogBuilder(Context context) {
        this.context = context;
        builder = new MaterialAlertDialogBuilder(this.context);
        // use the picker layout as the dialog content
        builder.setView(R.layout.dialog_hms_picker);
    }

}
