/*
 * Base for preference screens: it gives subclasses the app-wide SharedPreferences, long toasts
 * built from string resources, and a range check for typed numbers that toasts the reason for a
 * failure. While the fragment is resumed, it is registered as a change listener on those
 * preferences. The default onSharedPreferenceChanged ignores every change, so subclasses override
 * it to react.
 */
package app.settings;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.preference.PreferenceFragmentCompat;

import org.myworkouts.R;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public SharedPreferences getAppPreferences() {
        return MyWorkoutsApp.instance.getAppPreferences();
    }

    public void showToast(int resId) {
        Toast.makeText(requireContext(), getResources().getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only a whole number from min to max inclusive, after trimming its string form. For
     * example, " 42 " with 1..250 passes, while "", "300" or "4.5" each fail with their own toast;
     * a value too big for int also lands in the catch. A null number throws on the first line,
     * before the try block.
     */
    public boolean isValidNumber(Object number, int min, int max) {
        String logMessage = "validateNumber " + number + " " + number.getClass().getName();
        int value;
        try {
            String numberStr = number.toString().trim();
            if (numberStr.length() == 0) {
                showToast(R.string.prefs_bio_validation_not_empty);
                return false;
            }
            value = Integer.parseInt(numberStr);
            if (value > max) {
                showToast(R.string.prefs_bio_validation_number_too_large);
                return false;
            }
            if (value < min) {
                showToast(R.string.prefs_bio_validation_number_too_small);
                return false;
            }
            return true;
        } catch (Exception e) {
            showToast(R.string.prefs_bio_validation_invalid_number);
            return false;
        }
    }

    // stop listening for preference changes
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Without it, preference changes would keep
        // reaching this fragment after onPause.
        getAppPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    // start listening for preference changes
    @Override
    public void onResume() {
        super.onResume();
        getAppPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // do nothing
    }
}
