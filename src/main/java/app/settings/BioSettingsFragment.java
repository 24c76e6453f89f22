/*
 * Shows and validates the user's body settings: date of birth, weight, height, VO2max, and the
 * units for height and weight. onCreatePreferences picks the setup or the full preference XML from
 * the arg_setup argument, and onResume refreshes the summaries, wires the date picker and attaches
 * preferenceChangeListener. That listener validates ranges and, for unit changes, posts delayed
 * work on the main-thread handler. Summaries are rebuilt by updatePreferenceSummary, called from
 * both onResume and onSharedPreferenceChanged. A weight unit switch converts the stored weight
 * through convertBioWeight and setBioWeight, and the date path runs showDateOfBirthPicker,
 * DateOfBirthCallback and saveDateOfBirth, which writes only dates that pass validateDateOfBirth.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.data.HeightUnit;
import app.data.Units;
import app.data.WeightUnit;
import app.data.WorkoutPrefs;
import app.datepicker.DatePickerDialogBuilder;
import app.workout.support.TitledView;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.myworkouts.R;
import kotlin.text.CharsKt;

public final class BioSettingsFragment extends BasePreferenceFragment {

    /**
     * Keys that get preferenceChangeListener in onResume. In setup mode bioVo2max is left out.
     */
    public static final String[] bioKeys = new String[]{"bioDateOfBirth", "bioWeight", "bioHeight", "bioVo2maxAutocalc", "bioVo2max", "unitBodyHeight", "unitBodyWeight"};
    /**
     * Keys whose summary is rebuilt on every change. LinkedHashSet keeps this order when onResume
     * refreshes them all.
     */
    public static final Set<String> summaryKeys = new LinkedHashSet<>(Arrays.asList(new String[]{"bioDateOfBirth", "bioWeight", "bioHeight", "bioVo2max"}));

    /**
     * Set in onCreatePreferences from the arg_setup argument; onResume reads the argument again
     * rather than this field.
     */
    public boolean isSetup;
    /**
     * Created in onAttach on the main looper, so the delayed runnables posted by
     * preferenceChangeListener run on the UI thread; it is null before attach.
     */
    public Handler handler;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = getArguments();
        // A missing argument bundle means normal, non-setup mode.
        isSetup = args != null ? args.getBoolean("arg_setup", false) : false;

        addPreferencesFromResource(isSetup ?
                R.xml.bio_setup_settings :
                R.xml.bio_settings
        );

        // The height entries depend on the unit, so they are built right after the XML is loaded.
        updateHeightOptions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.handler = new Handler(Looper.getMainLooper());
        // Only a host that implements TitledView gets the title; other hosts are left unchanged.
        if (context instanceof TitledView) {
            TitledView titledView = (TitledView) context;
            titledView.setTitle(R.string.appbar_title_settings_bio);
        }
    }

    /**
     * Returning false rejects the new value so it is not saved. The unit keys always return true
     * and do their follow-up work 100 ms later, because this listener runs before the new value is
     * persisted.
     */
    public final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public final boolean onPreferenceChange(Preference preference, final Object newValue) {
            Intrinsics.checkNotNullExpressionValue(preference, "preference");
            String key = preference.getKey();

            if (Intrinsics.areEqual(key, "bioWeight")) {
                // The allowed range depends on the weight unit currently stored: a KG result
                // allows 20 to 200 and anything else allows 45 to 450, both checked by
                // isValidNumber.
                String unit = getAppPreferences().getString("unitBodyWeight", null);

                return v.weightUnit(unit) == WeightUnit.KG ?
                        isValidNumber(newValue, 20, 200) :
                        isValidNumber(newValue, 45, 450);

            } else if (Intrinsics.areEqual(key, "unitBodyWeight")) {
                // Read now, while the preference still holds the old unit, and captured for the
                // runnable, which by then sees the new unit saved.
                final String previousUnit = getAppPreferences().getString(key, null);

                // wait for preference to update
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Converts and saves bioWeight first, then refreshes its summary only if
                        // the fragment is still attached.
                        BioSettingsFragment.setBioWeight(BioSettingsFragment.this, previousUnit, newValue);
                        if (!BioSettingsFragment.this.isAdded()) return;
                        BioSettingsFragment fragment = BioSettingsFragment.this;
                        SharedPreferences sharedPreferences = fragment.getAppPreferences();
                        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "sharedPreferences");
                        fragment.updatePreferenceSummary(sharedPreferences, "bioWeight");
                    }
                }, 100);

                return true;

            } else if (Intrinsics.areEqual(key, "unitBodyHeight")) {
                // wait for preference to update
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (!BioSettingsFragment.this.isAdded()) return;
                        // Rebuilds the height entry labels in the new unit before the height
                        // summary is reformatted.
                        BioSettingsFragment.refreshHeightOptions(BioSettingsFragment.this);
                        BioSettingsFragment.this.updatePreferenceSummary(getAppPreferences(), "bioHeight");
                    }
                }, 100);

                return true;

            } else if (Intrinsics.areEqual(key, "bioVo2max")) {
                // VO2max is accepted only when isValidNumber passes it for the bounds 10 and 80.
                return isValidNumber(newValue, 10, 80);

            } else if (Intrinsics.areEqual(key, "bioDateOfBirth")) {
                return validateDateOfBirthFor(BioSettingsFragment.this, newValue);
            }

            return true;
        }
    };

    /**
     * Falls back to CM when the stored name is not a HeightUnit constant or is null, since valueOf
     * throws in both cases.
     */
    public final HeightUnit getBodyHeightUnit() {
        String unitName = getAppPreferences().getString("unitBodyHeight", "CM");
        HeightUnit unit;
        try {
            unit = HeightUnit.valueOf(unitName);
        } catch (Exception e) {
            unit = HeightUnit.CM;
        }
        Intrinsics.checkNotNullExpressionValue(unit, "Unit.bodyHeightForName(unit)");
        return unit;
    }

    public final void updateHeightOptions() {
        ListPreference preference = (ListPreference) findPreference("bioHeight");
        if (preference == null) return;

        // The 106 entries cover the stored values 135 through 240: index 0 holds 135 and index 105
        // holds 240.
        CharSequence[] values = new CharSequence[106];
        for (int i = 0; i < 106; i++) {
            // Entry values are plain numbers that do not change with the unit, so switching units
            // only relabels the list and leaves the stored height as it is.
            values[i] = String.valueOf(i + 135);
        }
        preference.setEntryValues(values);

        Context context = getContext();
        HeightUnit unit = getBodyHeightUnit();
        CharSequence[] options = new CharSequence[106];
        for (int i = 0; i < 106; i++) {
            int height = i + 135;
            // Each label formats the same number in the current height unit, which keeps entries
            // and entry values aligned by index.
            options[i] = UnitsFormatter.formatBodyHeight(context, height, unit);
        }
        preference.setEntries(options);
    }

    /**
     * Sets the summary for one of four keys: bioDateOfBirth, bioHeight, bioWeight and bioVo2max.
     * For any other key, or when the preference is absent from the loaded screen, nothing happens.
     */
    public final void updatePreferenceSummary(SharedPreferences preferences, String key) {
        Preference preference = (Preference) findPreference(key);
        if (preference == null) return;

        String summary;

        if (Intrinsics.areEqual("bioDateOfBirth", key)) {
            // Date of birth and height are read from getAppPreferences rather than from the
            // preferences argument, and the date is shown in the device's medium date style.
            String s = getAppPreferences().getString("bioDateOfBirth", "1985.01.01");
            Date date = v.parseStoredDate(s);

            java.text.DateFormat format = DateFormat.getMediumDateFormat(getContext());
            summary = format.format(date);

            preference.setSummary(summary);

        } else if (Intrinsics.areEqual("bioHeight", key)) {
            HeightUnit unit = getBodyHeightUnit();
            // A missing height shows as 176, formatted in the current unit.
            int height = WorkoutPrefs.getIntPref(getAppPreferences(), "bioHeight", 176);

            summary = UnitsFormatter.formatBodyHeight(getContext(), height, unit);

            preference.setSummary(summary);

        } else if (Intrinsics.areEqual("bioWeight", key)) {
            String unitPref = getAppPreferences().getString("unitBodyWeight", "KG");
            WeightUnit unit = v.weightUnit(unitPref);

            // A weight of 0 or less, including an absent one, shows the noSensorData text instead
            // of a number.
            int weight = WorkoutPrefs.getIntPref(preferences, "bioWeight", 0);

            Context context = getContext();
            if (weight <= 0) {
                summary = context.getString(R.string.noSensorData);

            } else {
                // The label follows the unit's ordinal: 0 uses the kg string, 1 uses the pounds
                // string, and any other ordinal throws IllegalStateException.
                switch (unit.ordinal()) {
                    case 0:
                        summary = weight + " " + context.getString(R.string.unit_weight_kg);
                        break;

                    case 1:
                        summary = weight + " " + context.getString(R.string.unit_weight_pounds);
                        break;

                    default:
                        throw new IllegalStateException();
                }
            }

            preference.setSummary(summary);

        } else if (Intrinsics.areEqual("bioVo2max", key)) {
            String vo2max = preferences.getString("bioVo2max", "");

            // A null stored value is treated as empty so that the trim below can run.
            if (vo2max == null) vo2max = "";

            Intrinsics.checkNotNullExpressionValue(vo2max, "prefs.getString(Preferen…mpl.BIO_VO2MAX, \"\") ?: \"\"");

            boolean showDefault = true;
            boolean hasAutoCalc = preferences.getBoolean("bioVo2maxAutocalc", false);

            // With autocalc on, the default summary is shown whatever value is stored.
            if (!hasAutoCalc) {
                String trimmed = vo2max;
                // Trims whitespace from both ends by moving startIndex forward and length
                // backward. For example, '  45 ' ends with startIndex 2 and length 3, which leaves
                // '45'. A blank or empty string leaves nothing, so the default summary stays.
                int length = trimmed.length() - 1;
                int startIndex = 0;
                boolean startFound = false;
                while (startIndex <= length) {
                    char charAt = trimmed.charAt(!startFound ? startIndex : length);
                    if (!startFound) {
                        if (!CharsKt.isWhitespace(charAt)) {
                            startFound = true;
                        } else {
                            startIndex++;
                        }
                    } else if (!CharsKt.isWhitespace(charAt)) {
                        break;
                    } else {
                        length--;
                    }
                }

                if (trimmed.subSequence(startIndex, length + 1).toString().length() != 0) {
                    showDefault = false;
                }
            }

            if (showDefault) {
                summary = getString(R.string.prefs_bio_vo2max_summary);
            } else {
                // The summary uses the stored text untrimmed, followed by the VO2max unit string.
                summary = vo2max + " " + getString(R.string.unit_vo2max);
            }

            preference.setSummary(summary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == null) {
            Intrinsics.throwJavaNpe("sharedPreferences");
            throw null;
        }
        if (key == null) {
            Intrinsics.throwJavaNpe("key");
            throw null;
        }

        // Only changes to the four summary keys touch a summary here; unit changes are handled by
        // the delayed runnables instead.
        if (summaryKeys.contains(key)) {
            updatePreferenceSummary(sharedPreferences, key);
        }

        // the vo2max summary depends on autocalc
        if (Intrinsics.areEqual(key, "bioVo2maxAutocalc")) {
            updatePreferenceSummary(sharedPreferences, "bioVo2max");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getAppPreferences();
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "sharedPreferences");

        // Refreshes each summary so the screen matches the stored values every time it resumes.
        for (String key : summaryKeys) {
            updatePreferenceSummary(sharedPreferences, key);
        }
        updatePreferenceSummary(sharedPreferences, "bioVo2maxAutocalc");
        updatePreferenceSummary(sharedPreferences, "bioVo2max");
        updatePreferenceSummary(sharedPreferences, "bioNetCalories");

        Preference bioAbout = findPreference("bioAbout");
        if (bioAbout != null) {
            // The about entry links to its help page only if that page's HTML exists; otherwise
            // the entry is removed from the screen.
            if (InfoActivity.htmlExists(getContext(), "help/about-bio")) {
                bioAbout.setIntent(InfoActivity.newIntent(getContext(), "help/about-bio"));
            } else {
                getPreferenceScreen().removePreference(bioAbout);
            }
        }

        // This preference is required in whichever XML was loaded; without it, onResume throws.
        Preference dateOfBirthPref = findPreference("bioDateOfBirth");
        if (dateOfBirthPref == null) {
            Intrinsics.throwJavaNpe();
            throw null;
        }

        Intrinsics.checkNotNullExpressionValue(dateOfBirthPref, "findPreference<Preferenc…Impl.BIO_DATE_OF_BIRTH)!!");
        // Clicks open the custom date picker instead of the default editor, and returning true
        // marks the click as handled.
        dateOfBirthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                BioSettingsFragment.showDateOfBirthPicker(BioSettingsFragment.this);
                return true;
            }
        });

        // Rebuilt on each resume as well, so the labels follow the unit stored at that time.
        updateHeightOptions();

        boolean isSetup = (getArguments() != null ?
                requireArguments().getBoolean("arg_setup", false) :
                false);

        for (String key : bioKeys) {
            if (isSetup && Intrinsics.areEqual(key, "bioVo2max")) {
                // in setup mode the vo2max preference gets no change listener
                continue;
            }

            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(preferenceChangeListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing if either unit is null or no conversion result comes back. Otherwise it writes
     * the converted weight to bioWeight and mirrors it into the EditTextPreference text when that
     * preference is on screen.
     */
    public static final void setBioWeight(BioSettingsFragment fragment, Object previousUnit, Object newUnit) {
        if (previousUnit == null) return;
        if (newUnit == null) return;

        String newWeight = convertBioWeight(fragment.getAppPreferences(), previousUnit.toString(), newUnit.toString());
        if (newWeight != null) {
            fragment.getAppPreferences().edit().putString("bioWeight", newWeight).apply();

            EditTextPreference preference = (EditTextPreference) fragment.findPreference("bioWeight");
            if (preference == null) return;

            Intrinsics.checkNotNullExpressionValue(preference, "findPreference<EditTextP…mpl.BIO_WEIGHT) ?: return");
            preference.setText(newWeight);
        }
    }

    /**
     * Returns null when either unit is null or both map to the same WeightUnit, so a no-op unit
     * change leaves the weight alone.
     */
    public static final String convertBioWeight(SharedPreferences preferences, String previousUnit, String newUnit) {
        if (previousUnit == null) return null;
        if (newUnit == null) return null;

        WeightUnit previousValue = v.weightUnit(previousUnit);
        WeightUnit newValue = v.weightUnit(newUnit);

        if (newValue == previousValue) return null;

        int weight = WorkoutPrefs.getIntPref(preferences, "bioWeight", 0);
        double newWeight;
        // A stored weight of 0 means no weight yet. Converting to KG gives 70 outright, and
        // converting away from KG treats it as 70 before converting.
        if (newValue == WeightUnit.KG) {
            if (weight == 0) {
                newWeight = 70;
            } else {
                newWeight = Units.lbToKg(weight);
            }
        } else {
            if (weight == 0) {
                weight = 70;
            }
            newWeight = Units.kgToLb(weight);
        }

        // The result is rounded to the nearest int and clamped to the int range; for example, a
        // converted 154.6 is stored as "155".
        if (Double.isNaN(newWeight)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return String.valueOf(newWeight > Integer.MAX_VALUE ? Integer.MAX_VALUE
                : newWeight < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) Math.round(newWeight));
    }

    public static final void showDateOfBirthPicker(BioSettingsFragment fragment) {
        try {
            // Opens the picker at the stored date of birth. Parse failures and other throwables
            // are rethrown unchanged, including checked ones such as ParseException.
            SimpleDateFormat format = v.storedDateFormat();
            String date = fragment.getAppPreferences().getString("bioDateOfBirth", "1985.01.01");
            if (date == null) {
                Intrinsics.throwJavaNpe();
                throw null;
            }

            Date initialDate = format.parse(date);
            if (initialDate == null) {
                Intrinsics.throwJavaNpe();
                throw null;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(initialDate);

            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
            // Calendar.MONTH is zero-based, and DateOfBirthCallback hands the same zero-based
            // month back to saveDateOfBirth.
            DatePickerDialogBuilder builder = new DatePickerDialogBuilder(
                    context,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            );
            builder.setTitle(R.string.prefs_bio_date_of_birth);
            builder.setOnDateSelectedListener(new DateOfBirthCallback(fragment));
            builder.show();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final void saveDateOfBirth(BioSettingsFragment fragment, int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // Hour and minute are set to zero, and the month is zero-based as Calendar expects. The
        // result is formatted with v.storedDateFormat(), which showDateOfBirthPicker also uses to
        // parse the stored value.
        cal.set(year, month, dayOfMonth, 0, 0);
        Intrinsics.checkNotNullExpressionValue(cal, "cal");

        String newValue = v.storedDateFormat().format(cal.getTime());
        Intrinsics.checkNotNullExpressionValue(newValue, "newValue");

        // Only a date that passes validateDateOfBirth is saved; for a rejected one, the check has
        // already shown a toast.
        if (fragment.validateDateOfBirth(newValue)) {
            SharedPreferences.Editor preferencesEditor = fragment.getAppPreferences().edit();
            preferencesEditor.putString("bioDateOfBirth", newValue).apply();
        }
    }

    /**
     * Like validateDateOfBirthFor, this static helper only forwards to an instance method and is
     * called from the anonymous listeners.
     */
    public static final void refreshHeightOptions(BioSettingsFragment fragment) {
        fragment.updateHeightOptions();
    }

    public final boolean validateDateOfBirth(Object newValue) {
        try {
            String str = newValue.toString();
            // Any failure to convert or parse, including a null newValue, is caught below and
            // treated as invalid.
            double age = v.ageInYears(v.parseStoredDate(str));

            // Accepted ages run from 13 up to but not including 100: an age of 12.9 or 100.0 is
            // rejected, while 13.0 or 99.9 passes.
            if (!(age >= 13 && age < 100)) {
                showToast(R.string.prefs_bio_validation_dob_invalid);
                return false;
            }

            return true;

        } catch (Exception e) {
            Log.w("sample-BioSF", "validateDOB " + e, e);
            showToast(R.string.prefs_bio_validation_dob_invalid);
            return false;
        }
    }

    public static final boolean validateDateOfBirthFor(BioSettingsFragment fragment, Object newValue) {
        return fragment.validateDateOfBirth(newValue);
    }

    // throws checked exceptions (such as ParseException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable leaves here untouched;
        // the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
