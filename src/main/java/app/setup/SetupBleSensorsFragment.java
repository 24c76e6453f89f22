/*
 * Setup step that embeds the BLE sensor settings screen as its content, handing it ARG_SETUP =
 * true so that screen knows it is shown inside setup.
 */
package app.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.bluetooth.BleSettingsFragment;

import org.myworkouts.R;

public class SetupBleSensorsFragment extends SetupFragment {

    public SetupBleSensorsFragment() {
        super(R.string.setup_ble_sensors_title, R.string.setup_ble_sensors_desc);
    }

    @Override
    public Fragment createContentFragment() {
        Fragment ret = new BleSettingsFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARG_SETUP", true);
        ret.setArguments(b);
        return ret;
    }
}
