/*
 * Stand-in for HmsPickerView (xyz.aprildown:HmsPickerView), a duration picker view that no
 * registry here serves. It is a row of three number pickers, hours (0-99), minutes and seconds
 * (0-59), which the duration dialog (layout dialog_hms_picker) shows and reads back.
 */
package xyz.aprildown.hmspickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class HmsPickerView extends LinearLayout {

    private final NumberPicker hours;
    private final NumberPicker minutes;
    private final NumberPicker seconds;

    public HmsPickerView(Context context) {
        this(context, null);
    }

    public HmsPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hours = addPicker(context, 99);
        minutes = addPicker(context, 59);
        seconds = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker);
        return picker;
    }

    public int getHours() {
        return hours.getValue();
    }

    public int getMinutes() {
        return minutes.getValue();
    }

    public int getSeconds() {
        return seconds.getValue();
    }
}
