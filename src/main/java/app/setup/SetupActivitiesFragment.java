package app.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.quasalix.QuasaLixFragment;

import org.myworkouts.R;

public class SetupActivitiesFragment extends SetupFragment {
    public SetupActivitiesFragment() {
        super(R.string.setup_activities_title, R.string.setup_activities_desc);
    }

    /**
     * The content fragment carries ARG_SETUP = true, so QuasaLixFragment can tell it is shown
     * inside setup.
     */
    @Override
    public Fragment createContentFragment() {
        Fragment ret = new QuasaLixFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARG_SETUP", true);
        ret.setArguments(b);
        return ret;
    }
}
