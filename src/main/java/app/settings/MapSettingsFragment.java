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
   * Matched in onActivityResult to pick up the map chosen in the file manager.
   */
  private static final int MAPS_FILE_MANAGE_REQUEST = 6705;

  public Preference downloadPreference;
  public Preference openDownloadsPreference;
  public Preference mapFilePreference;
  public StorageDirs storageLocator;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.map_settings);

    // The application context is used, so the locator does not hold on to the activity.
    storageLocator = v.z0(MyWorkoutsApp.getAppContext());

    Preference mapsAbout = e("mapsforgeAbout");
    if (mapsAbout != null) {
      if (InfoActivity.htmlExists(A(), "help/about-maps")) {
        mapsAbout.setIntent(InfoActivity.newIntent(A(), "help/about-maps"));
      } else {
        X.h.Z(mapsAbout);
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
    if (requestCode == MAPS_FILE_MANAGE_REQUEST && resultCode == Activity.RESULT_OK) {
      String mapPath = data.getStringExtra("selectedMapPath");

      SharedPreferences sp = Z0();
      // The returned path is saved only when v.N0 accepts it.
      if (v.N0(mapPath)) {
        sp.edit().putString("mapsforgeMapFile", mapPath).apply();
      }
    }
  }

  public void updateMapFileSummary(SharedPreferences sp, String key) {
    if ("mapsforgeMapFile".equals(key)) {
      Preference mapFilePref = e(key);
      if (mapFilePref != null) {
        String mapFileName = sp.getString(key, "");
        String summary;
        if (v.I0(mapFileName)) {
          summary = M(R.string.maps_prefs_map_file_empty);
        } else {
          File[] files = storageLocator.toArray();
          // Walks the dirs from last to first and stops at the first plain string-prefix match.
          // That prefix is replaced by the dir's label in brackets, so "<dir>/OfflineMaps/a.map"
          // shows as "[label]/OfflineMaps/a.map".
          for (int i = files.length - 1; i >= 0; i--) {
            final File file = files[i];
            if (file == null) { continue; }
            String dirPath = file.getAbsolutePath();
            if (mapFileName.startsWith(dirPath)) {
              mapFileName = "[" + v.Q(A(), i) + "]" + mapFileName.substring(dirPath.length());
              break;
            }
          }
          summary = N(R.string.maps_prefs_map_file_selected, mapFileName);
        }
        mapFilePref.Q(summary);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    mapFilePreference.g = null;
    downloadPreference.g = null;
    openDownloadsPreference.g = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences sp = Z0();
    updateMapFileSummary(sp, "mapsforgeMapFile");
    updateMapFileSummary(sp, "mapsforgeDownloadMobile");

    // Click handlers are set on every resume and cleared in onPause.
    mapFilePreference = e("mapsforgeMapFile");
    mapFilePreference.g = (pref) -> {
      Intent i = new Intent(A(), MapsFileManageActivity.class);
      // Passes the current map path so the manager can start from it; null when none is set.
      i.putExtra("OPTION_CURRENT_MAP_PATH", Z0().getString("mapsforgeMapFile", null));
      startActivityForResult(i, MAPS_FILE_MANAGE_REQUEST);
      return true;
    };

    downloadPreference = e("mapsforgeDownload");
    downloadPreference.g = this::openDownloadScreen;

    openDownloadsPreference = e("mapsOpenDownloads");
    openDownloadsPreference.g = (pref) -> {
      // If no app handles the downloads view, the exception is caught, a toast is shown and the
      // click is reported as not handled.
      try {
        Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        U0(i);
      } catch (Exception e) {
        Toast.makeText(A(), R.string.settings_not_available, Toast.LENGTH_LONG).show();
        return false;
      }
      return true;
    };
  }

  public boolean openDownloadScreen(Preference p) {
    Context ctx = A();
    Intent i = new Intent(ctx, MapsFileDownloadActivity.class);
    U0(i);
    return true;
  }

}
