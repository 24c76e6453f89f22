/*
 * Setup step that embeds BioSettingsFragment as its content. The setup flag is stored under the
 * lower-case key arg_setup, and Bundle keys are case-sensitive, so only a lookup of that exact key
 * sees it.
 */
package app.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.settings.BioSettingsFragment;

import org.myworkouts.R;

public class SetupBiologicalValuesFragment extends SetupFragment {
    public SetupBiologicalValuesFragment() {
        super(R.string.setup_biological_values_title, R.string.setup_biological_values_desc);
    }

    @Override
    public Fragment createContentFragment() {
        Fragment ret = new BioSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_setup", true);
        ret.setArguments(args);
        return ret;
    }
}
