/*
 * Standalone screen for picking tachometer items. onResume shows the stored list as a
 * comma-separated label summary and wires a click that opens the sorter with the stored list, or a
 * default one. The sorter's result is written to app preferences in onActivityResult, and the
 * change callback then rebuilds the summary. It uses the same key and default list as
 * GeoSettingsFragment, so both screens edit one stored value.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import app.tacho.TachoItemType;

import com.goebl.myworkouts.tacho.TachoItemSorterActivity;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

public class GeoTachoSettingsFragment extends BasePreferenceFragment {

    private static final String K_GEO_TACHO_ITEMS = "geoTachoItems";
    /**
     * Distinct from GeoSettingsFragment's code; it only needs to match this fragment's own sorter
     * request.
     */
    private static final int REQUEST_CODE_TACHO_ITEMS = 704;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getActivity() == null) return;

        if (requestCode == REQUEST_CODE_TACHO_ITEMS && resultCode == Activity.RESULT_OK) {
            String tachoItems = data.getStringExtra(K_GEO_TACHO_ITEMS);

            SharedPreferences preferences = getAppPreferences();
            // Stored as returned; the summary is refreshed by onSharedPreferenceChanged rather
            // than here.
            preferences.edit().putString(K_GEO_TACHO_ITEMS, tachoItems)
                    .apply();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getContext() == null) return;

        addPreferencesFromResource(R.xml.geo_tachometer_settings);
    }

    /**
     * Resolves each parsed item's label resource and joins the labels with ", " as the preference
     * summary.
     */
    public void updateTachoItemsSummary(SharedPreferences prefs, String key) {
        if (K_GEO_TACHO_ITEMS.equals(key)) {
            Preference pref = findPreference(key);
            if (pref == null) {
                return;
            }

            String tachoItemStr = prefs.getString(key, "");
            List<TachoItemType> tachoItemTypes = TachoItemType.parse(tachoItemStr);

            List<String> tachoItemLabels = new ArrayList<>(tachoItemTypes.size());
            for (TachoItemType item : tachoItemTypes) {
                String s = getString(item.labelRes);
                tachoItemLabels.add(s);
            }

            String summary = v.join(tachoItemLabels, ", ");
            pref.setSummary(summary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the tacho-items key triggers a rebuild; other keys are ignored.
        if (K_GEO_TACHO_ITEMS.equals(key)) {
            updateTachoItemsSummary(sharedPreferences, key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getAppPreferences();
        // The summary is rebuilt from the stored value on every resume, not only when a change is
        // reported.
        updateTachoItemsSummary(prefs, K_GEO_TACHO_ITEMS);

        Preference tachoItemsPreference = findPreference(K_GEO_TACHO_ITEMS);
        if (tachoItemsPreference != null) {
            tachoItemsPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), TachoItemSorterActivity.class);
                SharedPreferences preferences = getAppPreferences();
                String tachoItems = preferences.getString(K_GEO_TACHO_ITEMS, null);
                if (v.isEmpty(tachoItems)) {
                    // Default order offered when nothing has been stored yet.
                    tachoItems = "hrm,speed,distance,tour_time,speed_v,slope";
                }
                intent.putExtra(K_GEO_TACHO_ITEMS, tachoItems);
                startActivityForResult(intent, REQUEST_CODE_TACHO_ITEMS);
                return true;
            });
        }
    }
}
