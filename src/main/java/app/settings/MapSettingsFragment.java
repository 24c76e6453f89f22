/*
 * Builds the map settings screen. It shows the selected offline map file with its storage
 * directory replaced by a bracketed label, and opens a file manager screen whose returned path is
 * stored as the selected map. It also opens the map download activity and the system downloads
 * list. The click listeners are looked up and attached in onResume and cleared in onPause, so
 * onPause relies on onResume having set the three preference fields.
 */
package app.settings;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import app.device.StorageDirs;
import app.workout.support.TitledView;

import com.goebl.droidlib.mapsforge.MapsFileDownloadActivity;
import com.goebl.droidlib.mapsforge.MapsFileManageActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import java.io.File;

import org.myworkouts.R;

/**
 * Settings for the offline map file and map downloads.
 */
public class MapSettingsFragment extends BasePreferenceFragment {

  /**
   * onActivityResult uses this code to recognise the answer from the map file manager.
   */
  private static final int MAPS_FILE_MANAGE_REQUEST = 6705;

  public Preference downloadPreference;
  public Preference openDownloadsPreference;
  public Preference mapFilePreference;
  /**
   * Holds the storage directories used to shorten the map path shown in the summary.
   */
  public StorageDirs storageLocator;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.map_settings);

    storageLocator = v.storageDirs(MyWorkoutsApp.getAppContext());

    Preference mapsAbout = findPreference("mapsforgeAbout");
    if (mapsAbout != null) {
      if (InfoActivity.htmlExists(getContext(), "help/about-maps")) {
        mapsAbout.setIntent(InfoActivity.newIntent(getContext(), "help/about-maps"));
      } else {
        getPreferenceScreen().removePreference(mapsAbout);
      }
    }
  }

  public static Intent createIntent(Context ctx) {
    return new Intent(ctx, MapsFileDownloadActivity.class);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof TitledView) {
      ((TitledView) context).setTitle(R.string.appbar_title_settings_map);
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful result of the file manager request is handled, and data must then be
    // non-null.
    if (requestCode == MAPS_FILE_MANAGE_REQUEST && resultCode == Activity.RESULT_OK) {
      String mapPath = data.getStringExtra("selectedMapPath");

      SharedPreferences sp = getAppPreferences();
      // The returned path is saved only when v.isNotEmpty accepts it.
      if (v.isNotEmpty(mapPath)) {
        sp.edit().putString("mapsforgeMapFile", mapPath).apply();
      }
    }
  }

  /**
   * Acts only for mapsforgeMapFile. It checks the storage directories from the last to the first
   * and replaces the first matching prefix with the label for that index. For example, a path
   * under files[2] becomes "[label]/OfflineMaps/x.map". If no directory matches, the full path is
   * shown.
   */
  public void updateMapFileSummary(SharedPreferences sp, String key) {
    if ("mapsforgeMapFile".equals(key)) {
      Preference mapFilePref = findPreference(key);
      if (mapFilePref != null) {
        String mapFileName = sp.getString(key, "");
        String summary;
        if (v.isEmpty(mapFileName)) {
          summary = getString(R.string.maps_prefs_map_file_empty);
        } else {
          File[] files = storageLocator.toArray();
          for (int i = files.length - 1; i >= 0; i--) {
            final File file = files[i];
            if (file == null) { continue; }
            String dirPath = file.getAbsolutePath();
            if (mapFileName.startsWith(dirPath)) {
              mapFileName = "[" + v.storageTypeLabel(getContext(), i) + "]" + mapFileName.substring(dirPath.length());
              break;
            }
          }
          summary = getString(R.string.maps_prefs_map_file_selected, mapFileName);
        }
        mapFilePref.setSummary(summary);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // These fields are assigned in onResume, so this requires the preferences to exist in
    // map_settings.
    mapFilePreference.setOnPreferenceClickListener(null);
    downloadPreference.setOnPreferenceClickListener(null);
    openDownloadsPreference.setOnPreferenceClickListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences sp = getAppPreferences();
    updateMapFileSummary(sp, "mapsforgeMapFile");
    updateMapFileSummary(sp, "mapsforgeDownloadMobile");

    mapFilePreference = findPreference("mapsforgeMapFile");
    mapFilePreference.setOnPreferenceClickListener((pref) -> {
      Intent i = new Intent(getContext(), MapsFileManageActivity.class);
      // Passes the currently stored path, or null when none is set, so the manager can start from
      // the current selection.
      i.putExtra("OPTION_CURRENT_MAP_PATH", getAppPreferences().getString("mapsforgeMapFile", null));
      startActivityForResult(i, MAPS_FILE_MANAGE_REQUEST);
      return true;
    });

    downloadPreference = findPreference("mapsforgeDownload");
    downloadPreference.setOnPreferenceClickListener(this::openDownloadScreen);

    openDownloadsPreference = findPreference("mapsOpenDownloads");
    // If no activity handles the downloads view, startActivity throws. The click then shows a
    // toast and returns false.
    openDownloadsPreference.setOnPreferenceClickListener((pref) -> {
      try {
        Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
      } catch (Exception e) {
        Toast.makeText(getContext(), R.string.settings_not_available, Toast.LENGTH_LONG).show();
        return false;
      }
      return true;
    });
  }

  /**
   * Opens the map download activity; returning true marks the click as handled.
   */
  public boolean openDownloadScreen(Preference p) {
    Context ctx = getContext();
    Intent i = new Intent(ctx, MapsFileDownloadActivity.class);
    startActivity(i);
    return true;
  }

}
