/*
 * Setup step that embeds the ANT sensor settings screen as its content, passing ARG_SETUP = true
 * so that screen can tell it is running inside setup.
 */
package app.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.settings.AntSettingsFragment;

import org.myworkouts.R;

public class SetupAntSensorsFragment extends SetupFragment {
    public SetupAntSensorsFragment() {
        super(R.string.setup_ant_sensors_title, R.string.setup_ant_sensors_desc);
    }

    @Override
    public Fragment createContentFragment() {
        Fragment ret = new AntSettingsFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARG_SETUP", true);
        ret.setArguments(b);
        return ret;
    }
}
