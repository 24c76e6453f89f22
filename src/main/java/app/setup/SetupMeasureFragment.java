/*
 * Setup page where the user picks metric or imperial units. The radio group is first set from the
 * stored unitSystem preference. Each later change writes a whole matching set of unit preferences
 * through one editor. Before that editor is applied, the stored body weight is converted from the
 * old weight unit to the new one through BioSettingsFragment.convertBioWeight, so the weight keeps
 * its meaning across the switch.
 */
package app.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import app.settings.BioSettingsFragment;

import com.goebl.myworkouts.MyWorkoutsApp;

import org.myworkouts.R;

public class SetupMeasureFragment extends Fragment {

    public final SharedPreferences getPreferences() {
        return MyWorkoutsApp.instance.getAppPreferences();
    }

    public SetupMeasureFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup fragment layout
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_setup_measure, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RadioGroup rgUnit = view.findViewById(R.id.radio_group_unit);
        // A missing unitSystem counts as METRIC. The match ignores case, and any other value
        // checks the imperial button.
        String sys = getPreferences().getString("unitSystem", "METRIC");
        if ( sys.equalsIgnoreCase("METRIC") ) {
            RadioButton b = view.findViewById(R.id.radio_metric);
            b.setChecked(true);
        }
        else {
            RadioButton b = view.findViewById(R.id.radio_imperial);
            b.setChecked(true);
        }
        // The listener is set after the initial check, so restoring the saved choice writes
        // nothing; it runs only when the user changes the choice.
        rgUnit.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            Context a = getContext();
            if ( a == null )
                return;
            // The old weight unit is read before the editor applies, so it still holds the value
            // from before this switch, for example KG when going to imperial.
            String oldUnit = getPreferences().getString("unitBodyWeight", "KG");
            String newUnit = oldUnit;
            SharedPreferences.Editor edit = getPreferences().edit();
            if ( checkedId == R.id.radio_metric ) {
                newUnit = "KG";
                edit.putString("unitSystem", "METRIC")
                        .putString("unitBodyWeight", "KG")
                        .putString("unitBodyHeight", "CM")
                        .putString("unitAltitude", "M")
                        .putString("unitDistance", "KM")
                        .putString("unitPace", "MIN_PER_KM")
                        .putString("unitSpeed", "KM_PER_HOUR")
                        .putString("unitSpeedV", "M_PER_HOUR")
                        .putString("unitTemperature", "GRAD_CELSIUS")
                        .putString("unitEnergy", "KJ");
            } else {
                newUnit = "POUNDS";
                edit.putString("unitSystem", "IMPERIAL")
                        .putString("unitBodyWeight", "POUNDS")
                        .putString("unitBodyHeight", "FEET_INCHES")
                        .putString("unitAltitude", "FEET")
                        .putString("unitDistance", "MILE")
                        .putString("unitPace", "MIN_PER_MILE")
                        .putString("unitSpeed", "MILES_PER_HOUR")
                        .putString("unitSpeedV", "FEET_PER_HOUR")
                        .putString("unitTemperature", "GRAD_FAHRENHEIT")
                        .putString("unitEnergy", "KCAL");
            }
            // Example: switching from metric to imperial calls convertBioWeight(prefs, "KG",
            // "POUNDS"). A null result leaves bioWeight as it is stored.
            String statusConvertWeight = BioSettingsFragment.convertBioWeight(getPreferences(), oldUnit, newUnit);
            if ( statusConvertWeight != null )
                edit.putString("bioWeight", statusConvertWeight);
            // apply() makes all the keys visible together and writes them to disk asynchronously.
            edit.apply();
        });
    }

}
