/*
 * Preference screen for GPS, pressure sensor, map file and tachometer items. The ARG_QUICK
 * argument switches on a quick mode through the inherited suppressChanges flag, and that flag
 * decides which entries stay. Location permission is requested through EasyPermissions when GPS is
 * enabled: on the first resume and whenever the gpsEnabled preference turns on. The storage
 * permission callbacks lead into the map file chooser. Map file and tacho items are chosen in
 * other activities started for result; onActivityResult writes the answers to app preferences, and
 * the change callback then refreshes their summaries. Click listeners are attached in onResume,
 * and the GPS and map-file ones are cleared in onPause.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.device.DeviceInfo;
import app.mapfiles.MapFileListFragment;
import app.tacho.TachoItemType;
import app.workout.support.TitledView;



import com.goebl.droidlib.mapsforge.MapsFileChooserActivity;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.tacho.TachoItemSorterActivity;

import i.v.v;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Settings for GPS, the pressure sensor, maps and the tachometer.
 */
public class GeoSettingsFragment extends SensorProfilePreferenceFragment implements EasyPermissions.PermissionCallbacks {

    private static final String K_GPS_ENABLED = "gpsEnabled";
    private static final String K_MAP_FILE = "mapsforgeMapFile";
    private static final String K_GEO_TACHO_ITEMS = "geoTachoItems";

    /**
     * Request codes that route onActivityResult and the EasyPermissions callbacks; only the
     * storage code has a follow-up action on grant.
     */
    private static final int REQUEST_CODE_MAP_FILE = 1106;
    private static final int REQUEST_CODE_TACHO_ITEMS = 2903;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1610;
    private static final int REQUEST_PERMISSION_GPS = 310;
    private static final int REQUEST_CODE_APP_SETTINGS = 16061;

    /**
     * Makes the automatic GPS permission prompt happen at most once per fragment instance, on its
     * first eligible resume.
     */
    public boolean gpsCheckShown;
    /**
     * Assigned only in quick mode, so it can be null in onPause.
     */
    public Preference mapsFilePreference;
    /**
     * Looked up again on every onResume; onPause depends on that having happened.
     */
    public Preference gpsOpenPreference;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getActivity() == null) return;

        if (requestCode == REQUEST_CODE_MAP_FILE && resultCode == android.app.Activity.RESULT_OK) {
            String filepath = data.getStringExtra("selectedMapPath");

            SharedPreferences preferences = getAppPreferences();
            // An empty path from the chooser leaves the stored map file unchanged.
            if (v.isNotEmpty(filepath)) {
                preferences.edit().putString(K_MAP_FILE, filepath)
                        .apply();
            }
        }

        if (requestCode == REQUEST_CODE_TACHO_ITEMS && resultCode == android.app.Activity.RESULT_OK) {
            String tachoItems = data.getStringExtra(K_GEO_TACHO_ITEMS);

            SharedPreferences preferences = getAppPreferences();
            // Stored as returned; with SharedPreferences, putString with null removes the key.
            preferences.edit().putString(K_GEO_TACHO_ITEMS, tachoItems)
                    .apply();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = getArguments();
        // Must be set before the preferences are trimmed below, since several removals depend on
        // quick mode.
        suppressChanges = (args != null && args.getBoolean("ARG_QUICK"));

        Context context = getContext();
        if (context == null) return;

        addPreferencesFromResource(R.xml.geo_settings);

        PreferenceCategory pref = (PreferenceCategory) findPreference("prefCatPressure");
        // The pressure category is dropped on devices without a pressure sensor.
        if (pref != null && !DeviceInfo.hasPressureSensor(context)) {
            getPreferenceScreen().removePreference(pref);
        }

        Preference aboutPref = findPreference("gpsAbout");
        if (aboutPref != null) {
            // The about entry is hidden in quick mode, or when the help page does not exist;
            // otherwise tapping it opens that page.
            if (suppressChanges) {
                getPreferenceScreen().removePreference(aboutPref);
            } else if (InfoActivity.htmlExists(context, "help/about-gps")) {
                Intent intent = InfoActivity.newIntent(context, "help/about-gps");
                aboutPref.setIntent(intent);
            } else {
                getPreferenceScreen().removePreference(aboutPref);
            }
        }

        // The maps category stays only in quick mode. This matches onResume wiring the map-file
        // click and updateSelectionSummary filling its summary only in that mode.
        if (!suppressChanges) {
            pref = (PreferenceCategory) findPreference("prefCatMaps");
            if (pref != null) {
                getPreferenceScreen().removePreference(pref);
            }
        }

        updateSensorPreference();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sets the host's title only when the host implements TitledView.
        if (context instanceof TitledView) {
            TitledView titledView = (TitledView) context;
            titledView.setTitle(R.string.appbar_title_settings_geo);
        }
    }

    @Override
    public void applyProfileChange(Handler handler) {
        SharedPreferences preferences = getAppPreferences();
        updatePreferenceSummary(preferences, K_GPS_ENABLED);
        updatePreferenceSummary(preferences, "gpsSampleInterval");
        updatePreferenceSummary(preferences, "pressureEnabled");
        updatePreferenceSummary(preferences, "geoTachoLayout");
        updatePreferenceSummary(preferences, K_GEO_TACHO_ITEMS);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Set of denied permissions
        perms.size();

        // The map file chooser opens even when storage access is denied.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            launchMapFileChooser();
            return;
        }

        Context ctx = getContext();
        if (ctx == null) return;

        // Offers the app-settings dialog only when the user has permanently denied some
        // permission, because the system will no longer show the prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            List<String> problems = new ArrayList<>(3);
            Context ctx1 = getContext();
            if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                problems.add(getString(R.string.maps_warning_read_external_not_granted_consequences));
            }

            if (DeviceInfo.hasLocationPermission(perms)) {
                problems.add(DeviceInfo.getLocationPermissionHint(ctx,
                        R.string.maps_warning_gps_not_granted_consequences));
            }

            // Added last, so the rationale ends with the hint to change permissions in the app
            // settings.
            problems.add(getString(R.string.open_app_settings_to_modify_permissions));

            String rationale = v.join(problems, "\n\n");
            if (TextUtils.isEmpty(rationale)) {
                rationale = ctx1.getString(pub.devrel.easypermissions.R.string.rationale_ask_again);
            }

            // Title and button labels start null, so the checks below always fill them with the
            // library's and platform's default strings.
            String title = null;
            String yes = null;
            String no = null;

            if (TextUtils.isEmpty(title)) {
                title = ctx1.getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
            }

            if (TextUtils.isEmpty(yes)) {
                yes = ctx1.getString(android.R.string.ok);
            }

            if (TextUtils.isEmpty(no)) {
                no = ctx1.getString(android.R.string.cancel);
            }

            // Result of the settings screen comes back under REQUEST_CODE_APP_SETTINGS.
            AppSettingsDialog appSettingsDialog = new AppSettingsDialog.Builder(this)
                    .setThemeResId(-1).setRationale(rationale).setTitle(title).setPositiveButton(yes)
                    .setNegativeButton(no).setRequestCode(REQUEST_CODE_APP_SETTINGS).build();
            appSettingsDialog.show();
        }
    }

    @Override
    public void refreshPreferenceSummary() {
        SharedPreferences preferences = getAppPreferences();
        updateSelectionSummary(preferences, K_MAP_FILE);
        updateSelectionSummary(preferences, K_GEO_TACHO_ITEMS);
    }

    /**
     * Asks for location permission only when GPS is enabled and some permission from the set is
     * still missing; the hint text serves as the rationale.
     */
    public final void requestGpsPermission() {
        String[] perms = DeviceInfo.getLocationPermissions();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = getAppPreferences();
        if (!preferences.getBoolean(K_GPS_ENABLED, false)) {
            // GPS is not enabled, nothing to do
            return;
        }

        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(this,
                    DeviceInfo.getLocationPermissionHint(activity, R.string.maps_warning_gps_not_granted_consequences),
                    REQUEST_PERMISSION_GPS, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            launchMapFileChooser();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Hands the raw system result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);

        // Turning GPS on triggers the permission request; turning it off does nothing here.
        if (K_GPS_ENABLED.equals(key)) {
            boolean gpsEnabled = getAppPreferences().getBoolean(K_GPS_ENABLED, false);
            if (gpsEnabled) {
                requestGpsPermission();
            }
        }

        // This is how results written in onActivityResult reach the visible summaries.
        if (K_GEO_TACHO_ITEMS.equals(key) || K_MAP_FILE.equals(key)) {
            updateSelectionSummary(prefs, key);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        gpsOpenPreference.setOnPreferenceClickListener(null);
        if (mapsFilePreference != null)
            mapsFilePreference.setOnPreferenceClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        gpsOpenPreference = findPreference("gpsOpenExternal");
        // Opens the system location settings; if no activity can handle that, a toast is shown and
        // the click is not consumed.
        gpsOpenPreference.setOnPreferenceClickListener(preference -> {
            try {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Context context = getContext();
                Toast.makeText(context, R.string.settings_not_available, Toast.LENGTH_LONG)
                        .show();
            }

            return false;
        });

        // Only in quick mode, where the maps category was kept, does the map-file entry get a
        // click handler.
        if (suppressChanges) {
            mapsFilePreference = findPreference(K_MAP_FILE);
            mapsFilePreference.setOnPreferenceClickListener(preference -> {
                requestMapFilePermission();
                return true;
            });
        }

        Preference tachoItemsPreference = findPreference(K_GEO_TACHO_ITEMS);
        if (tachoItemsPreference != null) {
            tachoItemsPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), TachoItemSorterActivity.class);
                SharedPreferences preferences = getAppPreferences();
                String tachoItems = preferences.getString(K_GEO_TACHO_ITEMS, null);
                // Default order offered when no item list has been stored yet.
                if (v.isEmpty(tachoItems)) {
                    tachoItems = "hrm,speed,distance,tour_time,speed_v,slope";
                }
                intent.putExtra(K_GEO_TACHO_ITEMS, tachoItems);
                startActivityForResult(intent, REQUEST_CODE_TACHO_ITEMS);
                return true;
            });
        }

        // Not in quick mode, and only on the first resume of this instance.
        if (!suppressChanges && !gpsCheckShown) {
            gpsCheckShown = true;
            requestGpsPermission();
        }
    }

    public final void requestMapFilePermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // When the check returns false nothing starts here; the storage permission callbacks open
        // the chooser under REQUEST_CODE_STORAGE_PERMISSION.
        if (MapFileListFragment.checkStoragePermission(activity, this)) {
            launchMapFileChooser();
        }
    }

    public final void launchMapFileChooser() {
        Intent i = new Intent(getActivity(), MapsFileChooserActivity.class);

        SharedPreferences preferences = getAppPreferences();
        String filepath = preferences.getString(K_MAP_FILE, null);
        // The current path, possibly null, is passed so the chooser knows the present selection.
        i.putExtra("OPTION_CURRENT_MAP_PATH", filepath);

        startActivityForResult(i, REQUEST_CODE_MAP_FILE);
    }

    /**
     * Writes readable summaries for the map file and tacho-item keys; other keys are ignored.
     */
    public final void updateSelectionSummary(SharedPreferences prefs, String key) {
        // Outside quick mode the map-file key is not handled, and it falls through to the tacho
        // check, which does not match it.
        if (suppressChanges && K_MAP_FILE.equals(key)) {
            Preference pref = findPreference(key);
            if (pref != null) {
                String summary;
                String mapFile = prefs.getString(key, "");
                if (v.isEmpty(mapFile)) {
                    summary = getString(R.string.maps_prefs_map_file_empty);
                } else {
                    // Shows only the file name, e.g. "/storage/maps/region.map" becomes
                    // "region.map".
                    mapFile = new File(mapFile).getName();
                    summary = getString(R.string.maps_prefs_map_file_selected, mapFile);
                }
                pref.setSummary(summary);
            }

            return;
        }

        if (K_GEO_TACHO_ITEMS.equals(key)) {
            Preference pref = findPreference(key);
            if (pref == null) {
                return;
            }

            String tachoItemStr = prefs.getString(key, "");
            // Each parsed item's label resource is resolved and the labels are joined with ", ",
            // e.g. two items give "A, B".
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
}
