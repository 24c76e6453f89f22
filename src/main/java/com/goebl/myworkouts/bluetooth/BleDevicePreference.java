/*
 * Shows the Bluetooth LE device stored under this preference's key in a dialog-style preference.
 * The summary is rebuilt from the stored string each time it is requested, and setDeviceNr
 * persists a new value and asks for a redraw. The device type comes from the bledevice styleable
 * when the preference is inflated from XML.
 */
package com.goebl.myworkouts.bluetooth;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.bluetooth.BleDevice;
import kotlin.jvm.internal.DefaultConstructorMarker;
import org.myworkouts.R;

public final class BleDevicePreference extends DialogPreference {
    public String selectedValue;

    @Override
    public CharSequence getSummary() {
        // Reading the shared preferences on every call keeps the summary in step with whatever
        // setDeviceNr last persisted; a missing key passes null to BleDevice.parse.
        BleDevice bleDevice = BleDevice.parse(this.getSharedPreferences().getString(this.getKey(), null));
        String summary;
        // This is an identity comparison, so only the EMPTY instance itself selects the no-device
        // text.
        if (bleDevice == BleDevice.EMPTY) {
            summary = this.getContext().getString(R.string.ble_no_device);
        } else {
            summary = bleDevice.name + " [" + bleDevice.address + "]";
        }
        return summary;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_ble_device;
    }

    public String deviceType;

    /** Stores the chosen device (its tab form) under the key; the summary shows it. */
    public void setDeviceNr(String deviceNr) {
        selectedValue = deviceNr;
        persistString(deviceNr);
        notifyChanged();
    }

    // mask bit 2: attrs defaulted, bit 4: defStyleAttr defaulted
    public BleDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Example: mask 6 sets both bits, so attrs becomes null and the style falls back to
        // dialogPreferenceStyle. Mask 4 keeps the given attrs but replaces defStyleAttr 0 with
        // that style.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? android.R.attr.dialogPreferenceStyle : defStyleAttr);
    }

    public BleDevicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.bledevice);
            String type = ta.getString(0);
            // When attrs are given but lack the first bledevice entry, construction fails here, so
            // deviceType is not left null in that case.
            if (type == null) {
                throw new NullPointerException();
            }

            this.deviceType = type;
            ta.recycle();
        }

    }

    public BleDevicePreference(Context context) {
        this(context, (AttributeSet)null, 0, 6, (DefaultConstructorMarker)null);
    }

    public BleDevicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, (DefaultConstructorMarker)null);
    }
}
