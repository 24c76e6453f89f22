/*
 * Setup step that embeds MapsFileFragment with an empty argument Bundle, so, unlike the sensor and
 * settings steps, it passes no ARG_SETUP flag.
 */
package app.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.mapfiles.MapsFileFragment;

import org.myworkouts.R;

public class SetupMapsFragment extends SetupFragment {
    public SetupMapsFragment() {
        super(R.string.setup_maps_title, R.string.setup_maps_desc);
    }

    @Override
    public Fragment createContentFragment() {
        Fragment ret = new MapsFileFragment();
        ret.setArguments(new Bundle());
        return ret;
    }
}
