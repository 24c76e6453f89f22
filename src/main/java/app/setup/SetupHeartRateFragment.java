/*
 * Setup step titled with the heart rate strings that embeds WorkoutLevelsFragment, passing
 * ARG_SETUP = true so that screen can tell it runs inside setup.
 */
package app.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.zones.WorkoutLevelsFragment;

import org.myworkouts.R;

public class SetupHeartRateFragment extends SetupFragment {
    public SetupHeartRateFragment() {
        super(R.string.setup_heart_rate_title, R.string.setup_heart_rate_desc);
    }

    @Override
    public Fragment createContentFragment() {
        Fragment ret = new WorkoutLevelsFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARG_SETUP", true);
        ret.setArguments(b);
        return ret;
    }
}
