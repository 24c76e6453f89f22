/*
 * Settings screen for Bluetooth LE sensors. onCreatePreferences loads one of three layouts (not
 * supported, quick, full) and wires the listeners. The Bluetooth switch follows the adapter
 * through a receiver registered in onResume and unregistered in onPause; clicking it turns the
 * adapter on or off. Device entries first ask for fine location permission and then open a
 * BleScanFragment dialog in place of the default one. The wheel circumference is checked on change
 * and shown in mm and cm, and summaries are refreshed on preference changes and profile switches.
 */
package app.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import app.data.WorkoutPrefs;
import app.settings.SensorProfilePreferenceFragment;

import pub.devrel.easypermissions.EasyPermissions;

import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.bluetooth.BleDevicePreference;

import i.v.v;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.myworkouts.R;

public class BleSettingsFragment extends SensorProfilePreferenceFragment {

    /**
     * Sensor on/off switches; in full mode each shows the activated summary string.
     */
    public static final String[] ENABLED_PREF_KEYS = {
            "bleHrmEnabled", "bleCadEnabled", "bleSncEnabled" };
    public static final String[] WHEEL_PREF_KEYS = {
            "bleSpdWheelCF" };
    /**
     * A Set so onSharedPreferenceChanged and updateSummary can test membership directly.
     */
    public static final Set<String> DEVICE_PREF_KEYS = new HashSet<>(
            Arrays.asList(
                    "bleHrmDevice",
                    "bleCadDevice",
                    "bleSncDevice"));

    /**
     * Set only when the switch exists and the LE check passes; onResume and onPause skip
     * registration while it is null.
     */
    public BroadcastReceiver stateReceiver;
    public SwitchPreference bluetoothSwitch;

    /**
     * The lint check is suppressed because String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    @SuppressLint("DefaultLocale")
    public void updateSummary(SharedPreferences prefs, String key) {
        final Preference pref = findPreference(key);
        if (pref == null) return;

        if ("bleSpdWheelCF".equals(key)) {
            // 0 is the default passed in, which leads to the empty summary below.
            int constant = WorkoutPrefs.getIntPref(prefs, "bleSpdWheelCF", 0);
            if (constant > 0) {
                // Value is in millimetres: 2105 gives "2105 mm (210.5 cm)"; 0 or below clears the
                // summary.
                float cm = ((float) constant) / 10;
                pref.setSummary(String.format("%d mm (%.1f cm)", constant, cm));
            } else {
                pref.setSummary("");
            }
        } else if (DEVICE_PREF_KEYS.contains(key)) {
            // force update of summary line 2 for selected BLE device list items
            pref.setSummary(pref.getSummary());
        }
    }

    @Override
    public void refreshPreferenceSummary() {
        SharedPreferences prefs = getAppPreferences();
        // Reassigning each device summary makes its view redraw, then the wheel summary is
        // recomputed.
        for (String key : DEVICE_PREF_KEYS) {
            Preference pref = findPreference(key);
            if (pref != null) pref.setSummary(pref.getSummary());
        }
        updateSummary(prefs, "bleSpdWheelCF");
    }

    @Override
    public void applyProfileChange(Handler uiHandler) {
        SharedPreferences prefs = getAppPreferences();
        updateSummary(prefs, "bleHrmEnabled");
        updateSummary(prefs, "bleCadEnabled");
        updateSummary(prefs, "bleSncEnabled");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = this.getArguments();
        // Quick mode loads the reduced layout and skips the permission and summary wiring further
        // down.
        suppressChanges = (args != null && args.getBoolean("ARG_QUICK"));

        final Bundle arg = this.getArguments();
        // In the setup flow, the about entry and the sensor profile picker are removed.
        final boolean isNewUser = (arg != null && arg.getBoolean("ARG_SETUP", false));
        // Missing LE support wins over quick mode; otherwise quick mode picks the reduced XML and
        // the full XML is the default.
        final int rid = (!v.hasBluetoothLe(getContext())) ? R.xml.ble_not_supported_settings :
                        this.suppressChanges ? R.xml.ble_quick_settings : R.xml.ble_settings;
        this.addPreferencesFromResource(rid);

        if (isNewUser) {
            getPreferenceScreen().removePreferenceRecursively("bleAbout");
            getPreferenceScreen().removePreferenceRecursively("sensorProfileId");
        }
        if (!this.suppressChanges) {
            for (String key : ENABLED_PREF_KEYS) {
                final Preference p = findPreference(key);
                if (p instanceof SwitchPreference) p.setSummary(R.string.prefs_sensor_activated);
            }
        }

        final Preference pHelp = findPreference("bleAbout");
        if (pHelp != null) {
            // The help entry is kept only when its HTML page exists.
            if (InfoActivity.htmlExists(getContext(), "help/about-ble"))
                pHelp.setIntent(InfoActivity.newIntent(getContext(), "help/about-ble"));
            else
                getPreferenceScreen().removePreference(pHelp);   // if html has not been loaded, hide
        }

        this.bluetoothSwitch = (SwitchPreference) findPreference("bluetoothEnabled");
        if (this.bluetoothSwitch != null) {
            final Activity activity = this.getActivity();
            // Without an Activity or LE support, no receiver or listener is attached and the
            // switch just shows off.
            if (activity != null && v.hasBluetoothLe(activity)) {
                // we receive BluetoothAdapter ACTION_STATE_CHANGED listener
                stateReceiver = new BluetoothStateReceiver(this);
                // A click listener, not a change listener: by the time it runs, the switch has
                // already toggled, so isChecked holds the new value.
                bluetoothSwitch.setOnPreferenceClickListener(this::onBluetoothSwitchChanged);
            } else
                bluetoothSwitch.setChecked(false);
        }

        if (!this.suppressChanges) {
            // make sure the user grants GPS required for BLE scanning
            String[] deviceKeys = { "bleHrmDevice", "bleCadDevice", "bleSncDevice" };
            for (String key : deviceKeys) {
                final BleDevicePreference devicePref = (BleDevicePreference)findPreference(key);
                if (devicePref == null) break;

                // The listener's return value decides whether the device dialog opens; see
                // checkLocationPermission.
                devicePref.setOnPreferenceClickListener(this::checkLocationPermission);
            }
        }
        if (this.suppressChanges) {
            // remove these preferences from the quick settings
            String[] quickPrefs = { "bleSncEnabled" };
            // Quick-mode entries are removed from the category when it exists, otherwise from the
            // screen root.
            PreferenceCategory cat = (PreferenceCategory)findPreference("prefCatBleAll");
            for (String key : quickPrefs) {
                Preference pref = findPreference(key);
                if (pref == null) break;

                if (cat != null) cat.removePreference(pref);
                else getPreferenceScreen().removePreference(pref);
            }
        }

        for (String key : WHEEL_PREF_KEYS) {
            final Preference p = findPreference(key);
            // The listener can veto the save by returning false.
            if (p != null)
                p.setOnPreferenceChangeListener(wheelChangeListener);
            // Forces a numeric keyboard for the circumference.
            if (p instanceof EditTextPreference)
                ((EditTextPreference)p).setOnBindEditTextListener(
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        }
        updateSensorPreference();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        final FragmentManager fm = getFragmentManager();
        // The tag lets a repeated tap return early instead of opening a second scan dialog.
        Fragment f = fm.findFragmentByTag("BLE_FRAGMENT_TAG");
        if (f != null) return; // already showing

        if (preference instanceof BleDevicePreference) {
            f = BleScanFragment.newInstance(preference.getKey());
            f.setTargetFragment(BleSettingsFragment.this, 0 /* results in onActivityResult requestCode */);
            ((BleScanFragment)f).show(fm, "BLE_FRAGMENT_TAG");

        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Returning false rejects the new value, so an entry that fails isValidNumber with bounds 0
     * and 9999 is not saved; other keys are always accepted.
     */
    public final Preference.OnPreferenceChangeListener wheelChangeListener = (preference, newValue) -> {
        if ("bleSpdWheelCF".equals(preference.getKey())) {
            return isValidNumber(newValue, 0, 9999);
        }
        return true;  // save data permitted
    };

    public boolean onBluetoothSwitchChanged(Preference preference) {
        final boolean userValue = bluetoothSwitch.isChecked();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            final boolean enabled = adapter.isEnabled();
            // Acts only when the switch and the adapter disagree; with no adapter the switch
            // change just stands.
            if (userValue && !enabled) adapter.enable();
            else if (!userValue && enabled) adapter.disable();
        }
        return true;
    }

    public boolean checkLocationPermission(Preference preference) {
        // Without a context the click is consumed and no dialog opens.
        if (getContext() == null) return true;

        final Activity activity = getActivity();
        final boolean available;
        // A missing Activity counts as permission available.
        if (activity == null || EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            available = true;
        } else {
            // Request code 1612; the answer comes back through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_gps_permission_required_for_ble_scan),
                    1612, Manifest.permission.ACCESS_FINE_LOCATION);
            available = false;
        }

        // WARNING: return false -> device selection dialog opens
        return !available;
    }

    /**
     * Assumes bluetoothSwitch is non-null; its only callers run when stateReceiver exists, which
     * is created only after the switch was found.
     */
    public final void syncSwitchFromAdapter() {
        final Activity activity = this.getActivity();
        if (activity != null && v.hasBluetoothLe(activity)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            final boolean enabled = (adapter != null && adapter.isEnabled());
            bluetoothSwitch.setChecked(enabled);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only device and wheel keys need a summary refresh here.
        if (DEVICE_PREF_KEYS.contains(key) || "bleSpdWheelCF".equals(key))
            updateSummary(sharedPreferences, key);
    }

    @Override public void onResume() {
        super.onResume();
        if (this.stateReceiver != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                // Registered on every resume and paired with onPause; the sync below catches
                // adapter changes made while paused.
                IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                activity.registerReceiver(stateReceiver, intent);
                this.syncSwitchFromAdapter();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int reqCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions dispatches the result back to this fragment.
        EasyPermissions.onRequestPermissionsResult(reqCode, permissions, grantResults, this);
    }

    @Override public void onPause() {
        super.onPause();
        if (this.stateReceiver != null) {
            final Activity activity = this.getActivity();
            if (activity != null) activity.unregisterReceiver(stateReceiver);

        }
   }

    /** Updates the Bluetooth switch from the current adapter state. */
    public static void onBluetoothStateChanged(BleSettingsFragment fragment) {
        fragment.syncSwitchFromAdapter();
    }
}
