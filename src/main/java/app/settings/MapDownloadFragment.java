/*
 * Shows a confirmation screen for downloading one map file, which the fragment arguments describe
 * as JSON. OK checks whether the chosen destination needs the storage permission. It then picks a
 * directory, falling back to another one when needed, enqueues a DownloadManager request and
 * records its id and path in DownloadDatabase. A warning dialog is shown when enqueueing fails.
 * Clicking the destination preference starts FileSystemSizesTask, which calls back
 * showDownloadDestinationDialog to offer the storage areas that have free space. Changing or
 * denying the destination re-checks the permission, and a denial moves a public external choice
 * back to app internal storage.
 */
package app.settings;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import app.data.WorkoutPrefs;
import app.device.FileSizeResult;
import app.device.StorageDirs;
import app.mapfiles.DownloadDatabase;
import app.maps.catalog.MapFileEntry;



import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.myworkouts.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MapDownloadFragment extends BasePreferenceFragment implements EasyPermissions.PermissionCallbacks {

  private static final String LOG_TAG = "sample-MapDSF";

  // request codes of the storage permission requests
  private static final int REQUEST_CODE_DOWNLOAD_CHOOSE_DEST = 2010;
  /**
   * Code 2010 comes from the OK button, and a grant re-runs downloadPermissionGranted through its
   * annotation. Code 1410 comes from setting changes and the first resume, and only its denial
   * resets the destination type.
   */
  private static final int REQUEST_CODE_DOWNLOAD_DEST_SETTING_CHANGED = 1410;

  // download destination types, used as index into the storage dirs
  private static final int DOWNLOAD_DEST_TYPE_PUBLIC_EXTERNAL = 0;
  private static final int DOWNLOAD_DEST_TYPE_APP_EXTERNAL = 1;
  /**
   * App internal storage is the default used whenever the destination type has never been stored.
   */
  private static final int DOWNLOAD_DEST_TYPE_APP_INTERNAL = 2;

  /**
   * Its click listener is attached in onResume and removed in onPause.
   */
  public Preference destPreference;
  /**
   * Parsed from the arguments. Its name, size and url drive the summary, the file name and the
   * download request.
   */
  public MapFileEntry mapDownloadInfo;
  /**
   * Keeps the permission check in onResume to the first resume of this fragment instance.
   */
  public boolean permissionRequested;
  /**
   * Bound to the main looper, so the delayed summary refresh in onPermissionsDenied runs on the UI
   * thread.
   */
  public Handler handler;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    handler = new Handler(Looper.getMainLooper());

    addPreferencesFromResource(R.xml.map_download_settings);

    Bundle args = getArguments();
    if (args != null) {
      // The fallback text is not a JSON object, so a missing argument makes the JSONObject
      // constructor throw. That failure is turned into an IllegalStateException.
      String s = args.getString("PARAM_DOWNLOAD_FILE_JSON", "missing param");
      try {
        JSONObject json = new JSONObject(s);
        mapDownloadInfo = MapFileEntry.fromJson(json, null);
      } catch (Exception e) {
        Log.e(LOG_TAG, "mFMFS e=" + e);
        throw new IllegalStateException("mFM not set");
      }
    }

    destPreference = findPreference("mapsforgeDownloadDestType");

    Preference mapsfAbout = findPreference("mapsforgeAbout");
    if (mapsfAbout != null) {
      final String fmtSize = Formatter.formatShortFileSize(getContext(), mapDownloadInfo.size);
      mapsfAbout.setSummary(getString(R.string.maps_file_confirm_download, mapDownloadInfo.name, fmtSize));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Requires the fragment's root view to be a LinearLayout, because the OK and Cancel buttons
    // are appended to it as the last child.
    LinearLayout layout = (LinearLayout) view;
    final View v = getLayoutInflater().inflate(R.layout.partial_cancel_ok_buttons, layout, false);
    layout.addView(v);
    v.findViewById(R.id.btnOK).setOnClickListener(this::onDownloadButtonClick);
    v.findViewById(R.id.btnCancel).setOnClickListener(v1 -> {
      Activity a = getActivity();
      if (a != null) { a.finish(); }
    });
  }

  public void onDownloadButtonClick(View v) {
    // When no permission is needed or it is already granted, the download starts right away.
    // Otherwise a request is made, and the annotated method runs later if the user grants it.
    if(checkWritePermission(getAppPreferences(), REQUEST_CODE_DOWNLOAD_CHOOSE_DEST)){
      downloadPermissionGranted();
    }
  }

  /**
   * EasyPermissions calls this method again once request code 2010 is granted, so the download
   * continues without a second tap.
   */
  @AfterPermissionGranted(REQUEST_CODE_DOWNLOAD_CHOOSE_DEST)
  private void downloadPermissionGranted() {
    Context ctx = getContext();
    if (ctx == null) { throw new IllegalStateException("ctx null"); }

    SharedPreferences sp = getAppPreferences();
    int type = WorkoutPrefs.getIntPref(sp, "mapsforgeDownloadDestType", DOWNLOAD_DEST_TYPE_APP_INTERNAL);

    File destFile = null;
    {
      StorageDirs storageLocator = v.storageDirs(ctx);
      boolean hasStoragePermission = EasyPermissions.hasPermissions(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Without the write permission the public external slot is cleared, so neither the chosen
      // index nor the fallback loop can pick it.
      if (!hasStoragePermission) {
        storageLocator.externalPublic = null;
      }
      File[] files = storageLocator.toArray();
      // An index past the end of the array, or a null entry, falls back to the first non-null
      // directory and then to getFilesDir. For example, type 0 with no permission gives files[0] =
      // null, so the first available app directory is used.
      File parentDir = (files.length > type ? files[type] : null);
      if (parentDir == null) {
        Log.w(LOG_TAG, "chosen dir not accessible -> find first non-null");
        for (File f : files) {
          if (f != null) {
            parentDir = f;
            break;
          }
        }
      }
      if (parentDir == null) {
        Log.w(LOG_TAG, "still no dir -> take getFilesDir");
        parentDir = ctx.getFilesDir();
      }
      File binDir = new File(parentDir, "OfflineMaps");
      String filename = mapDownloadInfo.name;
      File offlineFile = new File(binDir, filename);
      final String filePath = offlineFile.getAbsolutePath();
      // This fails when the directory is missing and cannot be created, or when the path exists
      // but is not a directory. In that case destFile stays null and nothing is enqueued; only a
      // toast and a log entry follow.
      if ((!binDir.exists() && !binDir.mkdirs()) || (binDir.exists() && !binDir.isDirectory())) {
        Toast.makeText(getActivity(), R.string.toast_cannot_create_download_dir, Toast.LENGTH_LONG).show();
        Log.w(LOG_TAG, "cannot create dir: " + binDir.getAbsolutePath());
        destFile = null;
      } else {
        // An existing file at the target path is deleted before enqueueing. If the delete fails,
        // that is only logged and the download still proceeds.
        if (offlineFile.exists()) {
          Toast.makeText(getActivity(), R.string.toast_map_file_exists_will_be_overwritten, Toast.LENGTH_LONG).show();
          if (!offlineFile.delete()) {
            Log.w(LOG_TAG, "cannot delete file: " + offlineFile);
          }
        }
        destFile = offlineFile;
      }
    }

    if (destFile == null) {
      Log.w(LOG_TAG, "destFile null");
    } else {
      // -1 marks failure. It stays -1 when there is no context, no DownloadManager, or enqueue
      // throws, and any of these leads to the warning dialog below.
      long downloadId = -1;
      MapFileEntry mapFile = mapDownloadInfo;
      {
        Context ctx1 = getContext();
        if (ctx1 != null) {
          DownloadManager downloadManager = (DownloadManager) ctx1.getSystemService(Context.DOWNLOAD_SERVICE);
          if (downloadManager == null) {
            Log.w(LOG_TAG, "no downloadManager present");
          } else {
            SharedPreferences sharedPref = getAppPreferences();
            boolean downloadOverMobile = sharedPref.getBoolean("mapsforgeDownloadMobile", false);
            boolean downloadInRoamingNetwork = sharedPref.getBoolean("mapsforgeDownloadRoaming", false);

            String url = mapFile.url;
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Wi-Fi is always allowed. Mobile data is added only when the mapsforgeDownloadMobile
            // setting is on.
            request.setAllowedNetworkTypes(
                downloadOverMobile ? DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE
                    : DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(downloadInRoamingNetwork);
            request.setTitle(mapFile.name);
            request.setDescription(
                getContext().getString(R.string.download_map_description, Formatter.formatShortFileSize(getContext(), mapFile.size)));

            // The destination is set only when v.isOnExternalStorage accepts the path; otherwise DownloadManager
            // keeps its default location.
            if (v.isOnExternalStorage(getContext(), destFile.getAbsolutePath())) {
              request.setDestinationUri(Uri.fromFile(destFile));
            }

            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            try {
              downloadId = downloadManager.enqueue(request);
            } catch (Exception e) {
              Log.w(LOG_TAG, "downloadMgr.enq failed; e=" + e, e);
              downloadId = -1;
            }

            // The download id is saved together with the destination path. An insert failure is
            // only logged and does not cancel the download that is already queued.
            if (downloadId >= 0) {
              DownloadDatabase downloadDB = null;
              try {
                downloadDB = new DownloadDatabase(getContext());
                downloadDB.open();
                downloadDB.insertDownload(downloadId, destFile.getAbsolutePath());
              } catch (Exception e) {
                Log.w(LOG_TAG, "inserting in download-db failed; e=" + e, e);
              } finally {
                // The database is closed in finally, so it is released even when open or insert
                // throws after construction.
                if (downloadDB != null) { downloadDB.database.close(); }
              }
            }

          }
        }
      }
      if (downloadId < 0) {
        Context ctx1 = getContext();
        if (ctx1 != null) {
          AlertDialog.Builder b = new AlertDialog.Builder(ctx1);
          b.setIcon(R.drawable.ic_warning);
          b.setTitle(R.string.alert_title_warning);
          b.setMessage(R.string.warning_download_not_possible);
          b.setPositiveButton(android.R.string.ok, null);
          b.show();
        }
      }
    }
  }

  /**
   * Returns true when the stored destination is not public external, or when the write permission
   * is already held. Otherwise it starts a permission request with a rationale and returns false,
   * and the answer arrives through onRequestPermissionsResult. It also returns false when the
   * fragment has no activity.
   */
  public final boolean checkWritePermission(SharedPreferences sp, int requestCode) {
    FragmentActivity a = getActivity();
    if (a == null) return false;
    int type = WorkoutPrefs.getIntPref(sp, "mapsforgeDownloadDestType", DOWNLOAD_DEST_TYPE_APP_INTERNAL);
    if (type == DOWNLOAD_DEST_TYPE_PUBLIC_EXTERNAL) {
      if (EasyPermissions.hasPermissions(a, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        return true;
      } else {
        String msg = getString(R.string.maps_warning_read_external_not_granted_consequences);
        EasyPermissions.requestPermissions(this, msg, requestCode, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return false;
      }
    }
    return true;
  }

  public final String formatSize(long size) {
    return Formatter.formatShortFileSize(getActivity(), size);
  }

  /**
   * Only storage areas with more than 0 available bytes are offered, in the order public external,
   * app external, app internal. Because empty areas are skipped, the clicked position is mapped
   * back through the options array. For example, with no public space options[0] is app external,
   * so which = 0 stores "1". The type is stored as a decimal string, the same form
   * onPermissionsDenied writes.
   */
  public static void showDownloadDestinationDialog(MapDownloadFragment owner, FileSizeResult result) {
    FragmentActivity a = owner.getActivity();
    if (a != null) {
      Context ctx = a;
      ArrayList<DownloadOption> opts = new ArrayList<>(3);
      long size;
      String available;
      if ((size = result.externalPublicAvailableBytes) > 0) {
        available = owner.getString(R.string.download_option_public_external, owner.formatSize(size), owner.formatSize(result.externalPublicTotalBytes));
        opts.add(new DownloadOption(DOWNLOAD_DEST_TYPE_PUBLIC_EXTERNAL, available));
      }
      if ((size = result.externalAvailableBytes) > 0) {
        available = owner.getString(R.string.download_option_private_external, owner.formatSize(size), owner.formatSize(result.externalTotalBytes));
        opts.add(new DownloadOption(DOWNLOAD_DEST_TYPE_APP_EXTERNAL, available));
      }
      if ((size = result.internalAvailableBytes) > 0) {
        available = owner.getString(R.string.download_option_private_internal, owner.formatSize(size), owner.formatSize(result.internalTotalBytes));
        opts.add(new DownloadOption(DOWNLOAD_DEST_TYPE_APP_INTERNAL, available));
      }
      DownloadOption[] options = opts.toArray(new DownloadOption[0]);
      String[] items = new String[options.length];
      for (int i = 0; i < options.length; i++) {
        items[i] = options[i].label;
      }
      Log.w(LOG_TAG, "show alert map loc");
      AlertDialog.Builder b = new AlertDialog.Builder(ctx);
      b.setTitle(R.string.dialog_choose_download_dest_title);
      DialogInterface.OnClickListener listener = (dialog, which) -> {
        int destType = options[which].type;
        owner.getAppPreferences().edit().putString("mapsforgeDownloadDestType", String.valueOf(destType)).apply();
      };
      b.setItems(items, listener);
      b.create().show();
    }
  }

  /**
   * Used as the destination preference's click listener. Returning true consumes the click. The
   * sizes are measured by the task, and it opens the dialog when it finishes.
   */
  public boolean startSizeCalculation(Preference p) {
    new FileSystemSizesTask(this, getActivity()).execute();
    return true;
  }

  /**
   * Pairs a destination type with its list label, so a position in the dialog can be turned back
   * into the type.
   */
  public static class DownloadOption {
    public final int type;
    public final String label;

    public DownloadOption(int type, String label) {
      this.label = label;
      this.type = type;
    }
  }

    /* Permission-handling */

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied and to any
    // AfterPermissionGranted method with the same code.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // When the permission is refused after choosing public external, the stored type is switched
    // to app internal and a toast explains the change. Other stored types are left unchanged.
    if (requestCode == REQUEST_CODE_DOWNLOAD_DEST_SETTING_CHANGED) {
      SharedPreferences sp = getAppPreferences();
      int type = WorkoutPrefs.getIntPref(sp, "mapsforgeDownloadDestType", DOWNLOAD_DEST_TYPE_APP_INTERNAL);
      SharedPreferences.Editor changer = null;
      if (type == DOWNLOAD_DEST_TYPE_PUBLIC_EXTERNAL) {
        changer = sp.edit();
        changer.putString("mapsforgeDownloadDestType", String.valueOf(DOWNLOAD_DEST_TYPE_APP_INTERNAL));
      }
      if (changer != null) {
        Toast.makeText(MyWorkoutsApp.getAppContext(), R.string.toast_map_settings_adjusted,
            Toast.LENGTH_LONG).show();
        changer.apply();
      }
      // The summary is refreshed after 500 ms. The runnable returns early if the fragment no
      // longer has a context by then.
      Runnable r = () -> {
        if (getContext() == null) { return; }
        updateDestSummary(sp, "mapsforgeDownloadDestType");
      };
      handler.postDelayed(r, 500/*ms*/);
    }

    // permission permanently denied: explain and offer the app settings
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
      // The storage rationale is added only when the write permission is among the denied ones.
      // The hint to open the app settings is always added.
      List<String> rationalList = new ArrayList<>(2);
      Context ctx = getContext();
      if (perms.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        rationalList.add(getString(R.string.maps_warning_read_external_not_granted_consequences));
      }
      rationalList.add(getString(R.string.open_app_settings_to_modify_permissions));
      String rationale = v.join(rationalList, "\n\n");
      String rawData = TextUtils.isEmpty(rationale) ? ctx.getString(pub.devrel.easypermissions.R.string.rationale_ask_again) : rationale;
      // TextUtils.isEmpty(null) is true, so the title and both buttons always use the library's
      // settings-dialog title and the system OK and Cancel strings.
      String title = TextUtils.isEmpty(null) ? ctx.getString(pub.devrel.easypermissions.R.string.title_settings_dialog) : null;
      String positiveBtn = TextUtils.isEmpty(null) ? ctx.getString(android.R.string.ok) : null;
      String negativeBtn = TextUtils.isEmpty(null) ? ctx.getString(android.R.string.cancel) : null;
      new AppSettingsDialog.Builder(this).setThemeResId(-1).setRationale(rawData).setTitle(title)
          .setPositiveButton(positiveBtn).setNegativeButton(negativeBtn)
          .setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE).build().show();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences p, String k) {
    // A new destination may need the storage permission, so it is checked before the summary is
    // rebuilt.
    if ("mapsforgeDownloadDestType".equals(k)) {
      checkWritePermission(p, REQUEST_CODE_DOWNLOAD_DEST_SETTING_CHANGED);
    }
    if ("mapsforgeDownloadDestType".equals(k)) {
      updateDestSummary(p, k);
    }
  }

  /**
   * Only the destination key is handled. Its summary becomes the label that v.storageTypeLabel
   * returns for the stored type.
   */
  public void updateDestSummary(SharedPreferences sp, String key) {
    if ("mapsforgeDownloadDestType".equals(key)) {
      Preference pref = findPreference(key);
      if (pref == null) return;
      int type = WorkoutPrefs.getIntPref(sp, key, DOWNLOAD_DEST_TYPE_APP_INTERNAL);
      pref.setSummary(v.storageTypeLabel(getContext(), type));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The click listener is removed while paused and attached again in onResume.
    if (destPreference != null) {
      destPreference.setOnPreferenceClickListener(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences sp = getAppPreferences();
    updateDestSummary(sp, "mapsforgeDownloadDestType");
    // Requires the layout to define mapsforgeDownloadDestType, because destPreference is used here
    // without a null check.
    destPreference.setOnPreferenceClickListener(this::startSizeCalculation);
    if (!permissionRequested) {
      permissionRequested = true;
      checkWritePermission(sp, REQUEST_CODE_DOWNLOAD_DEST_SETTING_CHANGED);
    }
  }

}
