/*
 * Opens GeoTachoSettingsFragment as the activity's single fragment.
 */
package com.goebl.myworkouts.preferences;

import androidx.fragment.app.Fragment;

import app.ui.base.SingleFragmentActivity;
import app.settings.GeoTachoSettingsFragment;

public class GeoTachometerSettingsActivity extends SingleFragmentActivity {

    @Override
    public Fragment createFragment() {
        return new GeoTachoSettingsFragment();
    }
}
