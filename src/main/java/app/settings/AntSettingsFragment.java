/*
 * Builds the ANT+ sensor settings screen and keeps its summaries in step with the stored values.
 * onCreatePreferences picks a full, quick or not-supported layout from ANT radio support and the
 * ARG_QUICK argument, and ARG_SETUP removes more entries. It then adds summaries and wires up
 * validation of the wheel circumference. onDisplayPreferenceDialog sends device-number preferences
 * to AntDeviceSearchFragment instead of the default dialog. Summary updates arrive through
 * onSharedPreferenceChanged, refreshPreferenceSummary and applyProfileChange, and each finds its
 * preference by key.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.data.WorkoutPrefs;
import app.workout.support.TitledView;

import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.preferences.AntDevicePreference;

import androidx.fragment.app.FragmentManager;
import i.v.v;

import org.myworkouts.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AntSettingsFragment extends SensorProfilePreferenceFragment {
    /**
     * Keys of the per-sensor on/off switches; they get the activated summary on the full screen.
     */
    public static final String[] enabledKeys = {
            "antHrmEnabled", "antCadEnabled", "antSncEnabled", "antSpdEnabled",
            "antEnvEnabled", "antSdmEnabled", "antWgtEnabled"};
    public static final String[] wheelCircumferenceKeys = { "antSpdWheelCF" };
    /**
     * Device-number keys kept as a set, so the summary code can test membership with one lookup.
     */
    public static final Set<String> deviceNrKeys = new HashSet<String>(Arrays.asList(
            "antHrmDeviceNr", "antCadDeviceNr", "antSncDeviceNr",
            "antSpdDeviceNr", "antEnvDeviceNr", "antSdmDeviceNr",
            "antWgtDeviceNr"));


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // suppressChanges, an inherited field, is true for the quick variant, which also skips the
        // switch summaries below.
        suppressChanges = getArguments() != null && getArguments().getBoolean("ARG_QUICK");
        boolean setup = getArguments() != null && getArguments().getBoolean("ARG_SETUP", false);
        int rsrc = R.xml.ant_settings;
        // Missing ANT radio service takes precedence over the quick flag; for example, a quick
        // request on a device without the service still loads ant_not_supported_settings.
        if (!v.hasAntRadioService(getContext())) {
            rsrc = R.xml.ant_not_supported_settings;
        } else if (suppressChanges) {
            rsrc = R.xml.ant_quick_settings;
        }

        addPreferencesFromResource(rsrc);
        // The weight-scale category is removed from every layout.
        getPreferenceScreen().removePreferenceRecursively("prefCatWgt");

        // hide the about entry and the ANT category during setup
        if (setup) {
            getPreferenceScreen().removePreferenceRecursively("antAbout");
            getPreferenceScreen().removePreferenceRecursively("prefCatAnt");
        }

        if (!suppressChanges) {
            // switches get the "activated" summary
            for (String prefKey : enabledKeys) {
                final Preference pref = findPreference(prefKey);
                if (pref instanceof SwitchPreference) {
                    pref.setSummary(R.string.prefs_sensor_activated);
                }
            }
        }
        // The about entry opens the help page only when its HTML exists; otherwise the entry is
        // removed from the screen.
        final Preference aboutAnt = findPreference("antAbout");
        if (aboutAnt != null) {
            if (InfoActivity.htmlExists(getContext(), "help/about-ant")) {
                aboutAnt.setIntent(InfoActivity.newIntent(getContext(),
                        "help/about-ant"));
            } else { // hide the "about ant" preference
                getPreferenceScreen().removePreference(aboutAnt);
            }
        }

        // The wheel key gets the range check and a numeric keyboard in its edit dialog.
        for (String prefKey : wheelCircumferenceKeys) {
            final Preference pref = findPreference(prefKey);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(wheelCircumferenceValidator);
            }
            if (pref instanceof EditTextPreference) {
                ((EditTextPreference) pref).setOnBindEditTextListener(editText -> editText
                        .setInputType(InputType.TYPE_CLASS_NUMBER));
            }
        }


        updateSensorPreference();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitledView) {
            ((TitledView) context).setTitle(R.string.appbar_title_settings_ant);
        }
    }

    @Override
    public void applyProfileChange(Handler handler) {
        SharedPreferences prefs = getAppPreferences();
        updatePreferenceSummary(prefs, "antHrmEnabled");
        updatePreferenceSummary(prefs, "antCadEnabled");
        updatePreferenceSummary(prefs, "antSncEnabled");
        updatePreferenceSummary(prefs, "antSpdEnabled");
        updatePreferenceSummary(prefs, "antEnvEnabled");
        updatePreferenceSummary(prefs, "antSdmEnabled");
    }

    @Override
    public void refreshPreferenceSummary() {
        SharedPreferences prefs = getAppPreferences();
        for (String k : deviceNrKeys) {
            Preference pref = findPreference(k);
            if (pref != null) {
                pref.setSummary(pref.getSummary());
            }
        }
        updateSummary(prefs, "antSpdWheelCF");
    }

    /**
     * Accepts a new wheel value only when isValidNumber passes with bounds 0 and 9999; for any
     * other key the change is accepted as is.
     */
    public final Preference.OnPreferenceChangeListener wheelCircumferenceValidator = (Preference preference, Object newValue) -> {
        return "antSpdWheelCF".equals(preference.getKey()) ? isValidNumber(
                newValue, 0, 9999) : true;
    };


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        final FragmentManager fm = getFragmentManager();
        // If a dialog tagged ANT_FRAGMENT_TAG is already shown, the request is ignored, so a
        // second search dialog is not stacked on the first.
        if (fm.findFragmentByTag("ANT_FRAGMENT_TAG") != null) {
            return;
        }

        if (preference instanceof AntDevicePreference) {
            AntDeviceSearchFragment f = AntDeviceSearchFragment
                    .forDevice(preference.getKey());
            // PreferenceDialogFragmentCompat finds its preference through this target fragment
            // using the key passed to forDevice.
            f.setTargetFragment(this, 0);
            f.show(fm, "ANT_FRAGMENT_TAG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @SuppressLint("DefaultLocale")
    public void updateSummary(SharedPreferences prefs, String key) {
        final Preference pref = findPreference(key);
        if (pref == null) {
            return;
        }

        if ("antSpdWheelCF".equals(key)) {
            // For example, 2096 gives "2096 mm (209.6 cm)", while 0 or a negative value clears the
            // summary.
            int val = WorkoutPrefs.getIntPref(prefs, "antSpdWheelCF", 0);
            if (val > 0) {
                pref.setSummary(String
                        .format("%d mm (%.1f cm)", val, val / 10f));
            } else {
                pref.setSummary("");
            }
        } else if (deviceNrKeys.contains(key)) {
            pref.setSummary(pref.getSummary());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        // Only device-number and wheel keys need a summary update here; everything else is left to
        // the superclass.
        if (deviceNrKeys.contains(key) || "antSpdWheelCF".equals(key)) {
            updateSummary(prefs, key);
        }
    }
}
