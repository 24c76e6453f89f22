/*
 * Dialog preference for a device number: it reads a custom XML attribute into deviceAttribute,
 * uses the pref_ant_device layout for its dialog and shows the stored integer as its summary. The
 * chosen value is written through persistString.
 */
package com.goebl.myworkouts.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.data.WorkoutPrefs;

import org.myworkouts.R;

public class AntDevicePreference extends DialogPreference {

    public String deviceAttribute;
    public String deviceValue;

    /**
     * Without attributes the constructor returns early, leaving deviceAttribute null and no dialog
     * layout set.
     */
    public AntDevicePreference(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs == null) {
            return;
        }

        // Reads index 0 of the antdevice styleable, then recycles the typed array straight away.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.antdevice);
        deviceAttribute = typedArray.getString(0);
        typedArray.recycle();

        setDialogLayoutResource(R.layout.pref_ant_device);
    }

    @Override
    public CharSequence getSummary() {
        // The preference is read as an int with default 0; zero or negative means no device, so 0
        // shows the no-device text while 4711 shows "4711".
        int deviceId = WorkoutPrefs.getIntPref(getSharedPreferences(), getKey(), 0);
        if (deviceId <= 0) {
            return getContext().getString(R.string.ble_no_device);
        }
        return String.valueOf(deviceId);
    }

    /**
     * Falls back to the platform dialog preference style.
     */
    public AntDevicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    /** The search dialog stores the chosen device number through it. */
    @Override
    public boolean persistString(String value) {
        return super.persistString(value);
    }
}
