/*
 * Builds the weekly goal settings screen and the time setting for the goal notification. Each goal
 * key gets a range check and a digits-only editor. Preference summaries are rebuilt from
 * SharedPreferences when the screen resumes and whenever a goal, goal unit or notification time
 * key changes. A change to a unit key rebuilds the summary of the goal it belongs to. The
 * notification time is stored as an HHMM number in a string, edited through TimePickerDialog, and
 * the reminder is rescheduled whenever the screen pauses.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.data.WorkoutPrefs;
import app.datepicker.TimePickerDialog;
import app.reminder.ReminderAlarms;
import app.workout.support.TitledView;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.about.InfoActivity;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.myworkouts.R;

/**
 * Settings for the weekly goals and the goal notification time.
 */
public class GoalSettingsFragment extends BasePreferenceFragment {

  /**
   * These keys get the validator and the numeric editor in onCreatePreferences, and they decide
   * which changes onSharedPreferenceChanged passes to updateSummary.
   */
  public static final Set<String> GOAL_KEYS = new HashSet<String>(Arrays.asList("goalCount",
      "goalDuration", "goalCalories", "goalDistance", "goalIncline"));

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.goal_settings);

    Preference about = findPreference("goalAbout");
    if (about != null) {
      // The about entry is shown only when its help page exists. Otherwise it is removed from the
      // screen so it cannot point at a page that is not there.
      if (InfoActivity.htmlExists(getContext(), "help/about-goal-ZZZ")) {
        about.setIntent(InfoActivity.newIntent(getContext(), "help/about-goal-ZZZ"));
      } else {
        getPreferenceScreen().removePreference(about);
      }
    }

    Preference notificationTime = findPreference("goalNotificationTime");
    if (notificationTime != null) {
      // Returning true tells the preference framework the click was handled, so the custom time
      // picker opens instead of any default action.
      notificationTime.setOnPreferenceClickListener(p -> {
        showNotificationTimePicker();
        return true;
      });
    }

    for (String prefKey : GOAL_KEYS) {
      Preference pref = findPreference(prefKey);
      if (pref != null) {
        pref.setOnPreferenceChangeListener(goalValidator);
      }
      // instanceof is false for null, so this cast runs only for real EditTextPreference entries.
      if (pref instanceof EditTextPreference) {
        ((EditTextPreference) pref).setOnBindEditTextListener(editText -> {
          // TYPE_CLASS_NUMBER without the signed or decimal flags lets the keyboard enter digits
          // only, so negative and fractional values cannot be typed.
          editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        });
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if(context instanceof TitledView){ ((TitledView) context).setTitle(R.string.appbar_title_settings_goals); }
  }

  /**
   * Returning false rejects the edit and the stored value stays as it was. The upper bounds differ
   * per key: goalDuration allows at most 7*24*60 = 10080 minutes, which is one week. Keys not
   * listed here are always accepted.
   */
  public final Preference.OnPreferenceChangeListener goalValidator = (preference, newValue) -> {
    switch (preference.getKey()) {
    case "goalCount":
      return isValidNumber(newValue, 0, 99);
    case "goalDuration":
      return isValidNumber(newValue, 0, 7 * 24 * 60);
    case "goalCalories":
      return isValidNumber(newValue, 0, 999999);
    case "goalDistance":
    case "goalIncline":
      return isValidNumber(newValue, 0, 99999);
    }
    return true;
  };

  public final void showNotificationTimePicker() {
    FragmentActivity activity = getActivity();
    if (activity == null) return;

    // The time is stored as HHMM in a string. For "930", 930/100f = 9.3 floors to hour 9. The
    // minute is 930 - 100*floor(930/100) = 930 - 900 = 30, so the picker opens at 9:30. A stored
    // value that is not a number makes parseInt throw.
    int time = Integer.parseInt(getAppPreferences().getString("goalNotificationTime", "930"));
    TimePickerDialog dia = new TimePickerDialog(activity, (int) Math.floor(time / 100f), time - (int) (100 * Math.floor(time / 100)));
    dia.setTitle(R.string.prefs_goal_notification_time);
    dia.setListener((hour, minute) -> {
      // The picked time is written back in the same HHMM form. For example 14:05 becomes 100*14+5
      // = 1405, stored as "1405".
      getAppPreferences().edit().putString("goalNotificationTime", String.valueOf(100 * hour + minute))
          .apply();
    });
    dia.show();
  }

  public final void updateSummary(SharedPreferences sp, String key) {
    Preference pref = findPreference(key);
    if (pref == null) return;

    // The value stays 0 for keys that have no goal unit, and that sends them to the else branch
    // below.
    int unitStringRes = 0;
    switch (key) {
    case "goalDuration":
      unitStringRes = R.string.unit_minutes;
      break;
    case "goalCount":
      unitStringRes = R.string.unit_workouts;
      break;
    case "goalCalories":
      String eaten = sp.getString("unitEnergy", "KCAL");
      unitStringRes = UnitsFormatter.energyUnitResId(eaten);
      break;
    case "goalIncline":
      String inclineUnit = sp.getString("goalUnitIncline", "M");
      unitStringRes = UnitsFormatter.inclineUnitResId(inclineUnit);
      break;
    case "goalDistance":
      String distanceUnit = sp.getString("goalUnitDistance", "KM");
      unitStringRes = UnitsFormatter.distanceUnitResIdForSetting(distanceUnit);
      break;
    }

    if (unitStringRes != 0) {
      String unit = getString(unitStringRes);
      // The summary combines the stored integer goal, read with default 0, with the unit string
      // that was resolved above.
      pref.setSummary(getString(R.string.goal_x_per_week, WorkoutPrefs.getIntPref(sp, key, 0), unit));
    } else {
      // keys without a goal unit: unit settings and the notification time
      if ("unitEnergy".equals(key)) {
        // A change to a unit key only rebuilds the goal that depends on it. This works by calling
        // the method again with that goal's key.
        updateSummary(sp, "goalCalories");
      }
      if ("goalUnitDistance".equals(key)) {
        updateSummary(sp, "goalDistance");
      }
      if ("goalUnitIncline".equals(key)) {
        updateSummary(sp, "goalIncline");
      }
      if ("goalNotificationTime".equals(key)) {
        String t = sp.getString("goalNotificationTime", "930");
        // The stored HHMM string is turned into the next trigger time in milliseconds, and that
        // time is shown in the locale's numeric time format.
        long triggerTime = ReminderAlarms.nextTriggerMillis(t);
        String time = DateUtils.formatDateTime(getContext(), triggerTime,
            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
        pref.setSummary(getString(R.string.prefs_goal_notification_time_summary, time));
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    // Goal unit keys are passed on too, so their goal summaries are rebuilt right away.
    if (GOAL_KEYS.contains(key) || "goalNotificationTime".equals(key)
        || "goalUnitDistance".equals(key) || "goalUnitIncline".equals(key)) {
      updateSummary(sp, key);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen reschedules the reminder from the current preferences, so a new
    // notification time takes effect.
    ReminderAlarms.rescheduleReminder(getAppPreferences());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every goal summary and the notification time summary are rebuilt from the stored values each
    // time the screen comes back into view.
    SharedPreferences sp = getAppPreferences();
    updateSummary(sp, "goalCount");
    updateSummary(sp, "goalDuration");
    updateSummary(sp, "goalCalories");
    updateSummary(sp, "goalDistance");
    updateSummary(sp, "goalIncline");
    updateSummary(sp, "goalNotificationTime");
  }
}
