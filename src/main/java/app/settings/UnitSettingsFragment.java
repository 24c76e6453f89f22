/*
 * A preference screen for unit settings, filled from the unit_settings XML resource. When attached
 * to a host that implements TitledView, it sets the host's title to the unit settings title.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.workout.support.TitledView;

import org.myworkouts.R;

public class UnitSettingsFragment extends BasePreferenceFragment {
    @Override
    public void onCreatePreferences(@Nullable Bundle bundle, @Nullable String rootKey) {
        addPreferencesFromResource(R.xml.unit_settings);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitledView)
            ((TitledView) context).setTitle(R.string.appbar_title_settings_unit);
    }
}
