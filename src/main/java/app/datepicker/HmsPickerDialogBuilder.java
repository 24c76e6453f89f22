package app.datepicker;

import android.content.Context;

import androidx.appcompat.app.AlertController;

import org.myworkouts.R;

import xyz.aprildown.hmspickerview.HmsPickerView;

/**
 * Holds a dialog builder that the constructor sets up with the dialog_hms_picker layout as its
 * content.
 */
public final class HmsPickerDialogBuilder {
    public final Context context;
    public HmsPickerView picker;

    public final b.e.a.b.y.b_2 builder;

    public HmsPickerDialogBuilder(Context context) {
        this.context = context;
        builder = new b.e.a.b.y.b_2(this.context);
        // use the picker layout as the dialog content
        AlertController.b_2 params = builder.a_4;
        params.w = null;
        params.v = R.layout.dialog_hms_picker;
        params.x = false;
    }

}
