/*
 * Lists locally stored map files and lets the host pick one or, in edit mode, refresh, delete or
 * ask for downloads. A refresh checks the storage permission and then calls loadMapFiles. That
 * starts a MapScanTask over up to three storage dirs. Its onPostExecute, on the UI thread, turns
 * each found file into a StorageEntry tagged with a dir-type and a relative subfolder, sorts them
 * into mapFiles, starts MapFileMetaSaveTask and calls populateList. The adapter's entries follow
 * mapFiles index for index, and deleteMapFile relies on this. Only one scan runs at a time,
 * guarded by scanTask.
 */
package app.mapfiles;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.device.AppScreen;
import app.device.DeviceInfo;
import app.device.StorageDirs;
import app.maps.catalog.MapDirectory;
import app.maps.catalog.MapFileEntry;

import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import org.myworkouts.R;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class MapFileListFragment extends ListFragment
  implements EasyPermissions.PermissionCallbacks
{
  /**
   * Rebuilt on every populateList call; its entries line up by index with mapFiles.
   */
  public MapFileAdapter adapter;
  /**
   * Kept so onDetach can cancel the load started in onViewCreated.
   */
  public AsyncTask<Void,Void,List<StorageEntry>> loadTask;
  /**
   * Non-null while a scan runs; refresh and loadMapFiles return early then, and the scan's
   * onPostExecute clears it again.
   */
  public MapScanTask scanTask;
  /**
   * Sorted by name by the scan, read by MapFileMetaSaveTask on a background thread and shrunk by
   * deleteMapFile.
   */
  public List<StorageEntry> mapFiles;
  /**
   * The full set of storage dirs; fileFor resolves every entry against it, so a dir-type must name
   * the same dir that was scanned.
   */
  public StorageDirs storageDirs;
  /**
   * Set from the refresh argument in onCreate and cleared by onResume once it has triggered a
   * refresh.
   */
  public boolean refreshOnResume;
  public boolean isEditMode;
  /**
   * Written in onStart and onStop on the UI thread; populateList leaves the list unfilled while it
   * is false.
   */
  public volatile boolean resumed;
  /**
   * Set only when the host context implements the interface; otherwise selections are dropped.
   */
  public OnMapFileSelectedListener listener;
  /**
   * Handles taps on list rows; populateList puts it on the adapter.
   */
  public final MapFileAdapter.OnEntryClickListener itemClickListener = new MapFileAdapter.OnEntryClickListener() {

    @Override
    public void onEntrySelected(LayerSpec layer) {
      // Only layers of kind 2 are handled, and their info is cast to StorageEntry; other kinds are
      // ignored.
      if (layer.kind == 2) {
        StorageEntry mapFile = (StorageEntry) layer.info;
        String mapPath = pathOf(MapFileListFragment.this, mapFile);
        FragmentActivity fa = getActivity();
        if (fa == null)
          return;
        // Dir-type 0 is the external public dir (see fileFor); without the storage permission such
        // a file is refused with a toast instead of being handed to the listener.
        if (mapFile.dirType == 0 &&
                !EasyPermissions.hasPermissions(fa, WRITE_EXTERNAL_STORAGE)) {
          Toast.makeText(fa, R.string.toast_only_searching_maps_in_internal_storage,
                  Toast.LENGTH_LONG).show();
          return;
        }
        // Copied to a local so the null check and the call use the same value.
        OnMapFileSelectedListener list = listener;
        if (list != null)
          list.onMapFileSelected(mapFile, mapPath);
      }
    }
  };
  private static final String TAG = "app-MFMF";
  private static final String OPTION_CURRENT_MAP_PATH = "OPTION_CURRENT_MAP_PATH";
  private static final String OPTION_EDIT_MODE = "OPTION_EDIT_MODE";
  private static final String OPTION_REFRESH = "OPTION_REFRESH";
  /**
   * Request code used by refresh; onPermissionsGranted and onPermissionsDenied react only to it.
   */
  private static final int RC_PERM_READ_EXTERNAL = 1710;

  // ---------------------- Methods from Fragment ----------------------
  //
  public MapFileListFragment() {
    super();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnMapFileSelectedListener)
      listener = (OnMapFileSelectedListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arg = getArguments();
    if (arg != null)
      isEditMode = arg.getBoolean(OPTION_EDIT_MODE, false);
    else
      isEditMode = false;
    // The options menu exists only in edit mode, which is why onOptionsItemSelected can assume
    // edit mode.
    setHasOptionsMenu(isEditMode);
    this.storageDirs = i.v.v.storageDirs(getContext());
    // The refresh option is honoured only for a newly created instance, when savedInstanceState is
    // null.
    if (savedInstanceState == null)
      refreshOnResume = (arg!=null ? arg.getBoolean(OPTION_REFRESH, false) : false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (isEditMode)
      inflater.inflate(R.menu.mapsfile_manage, menu);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so taps after detach reach no host.
    listener = null;
    // Cancel the running load and clear the field, so a later onViewCreated starts a fresh task.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
  }

  // we are called only in edit-mode!
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_refresh) {
      refresh();
    } else if (id == R.id.action_download_maps) {
      // Wraps the current activity in an ActivityHolder and posts it on the default EventBus; this
      // fragment does nothing else for downloads.
      EventBus.getDefault().post(new ActivityHolder(getActivity()));
    } else {
      // Unknown items return false so other handlers can process them.
      return false;
    }
    return true;
  }

  // -------------------------------------------------------------------------------
  // Permission has been denied: load the map files anyway
  //
  @Override
  public void onPermissionsDenied(int requestCode, List<String> list) {
    // A denial still loads; loadMapFiles then leaves out the external public dir.
    if (requestCode == RC_PERM_READ_EXTERNAL) {
      loadMapFiles();
    }
  }

  // Permission has been granted: load the map files
  @Override
  public void onPermissionsGranted(int requestCode, List<String> list) {
    if (requestCode == RC_PERM_READ_EXTERNAL) {
      loadMapFiles();
    }
  }

  // Returns true if the storage permission is granted or no rationale is to be
  // shown; otherwise requests the permission (showing the rationale) and returns false.
  static public boolean checkStoragePermission(Activity currently, Fragment holder) {
    if (EasyPermissions.hasPermissions(currently, WRITE_EXTERNAL_STORAGE)) {
      return true;
    }
    if (!ActivityCompat.shouldShowRequestPermissionRationale(currently, WRITE_EXTERNAL_STORAGE)) {
      return true;
    }
    // let user know about the consequences of not granting this permission
    String[] perms = {WRITE_EXTERNAL_STORAGE};
    // The helper supplies the context used for the rationale and button strings.
    PermissionHelper<Fragment> helper = PermissionHelper.newInstance(holder);
    String rationale = helper.getContext().getString(R.string.maps_warning_read_external_not_granted_consequences);
    if (rationale == null)
      rationale = helper.getContext().getString(pub.devrel.easypermissions.R.string.rationale_ask);
    String positive = helper.getContext().getString(android.R.string.ok);
    String negative = helper.getContext().getString(android.R.string.cancel);
    // Request code 1610 is not RC_PERM_READ_EXTERNAL (1710), so the callbacks do not react to this
    // request.
    EasyPermissions.requestPermissions(new PermissionRequest.Builder(holder, 1610, perms).setRationale(rationale)
        .setPositiveButtonText(positive).setNegativeButtonText(negative).setTheme(-1).build());
    // False means a request was started and the caller should not go on yet.
    return false;
  }

  // ---------------------- Overrides / Implementations ----------------------
  //
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The position indexes the adapter entries, which here are StorageEntry layers.
    AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    LayerSpec entry = adapter.getEntry(mi.position);
    StorageEntry mapFile = (StorageEntry) entry.info;
    int id = item.getItemId();
    if (id == R.id.action_delete_map) {
      DialogInterface.OnClickListener dialogClickListener =
              (dialog, which) -> deleteMapFile(mapFile, mi.position, dialog, which);
      FragmentActivity a = getActivity();
      if (a != null) {
        Log.w(TAG, "show alert del map");
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        String text = getString(R.string.maps_file_confirm_delete, mapFile.name,
                Formatter.formatShortFileSize(getContext(), mapFile.size));
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
        AlertDialog ad = builder.create();
        ad.show();
      }
      // Consumed even when the activity is gone and no dialog is shown.
      return true;
    } else if (id == R.id.action_share_map) {
      String fileName = mapFile.name;
      return true;
    }
    return false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView();
    getListView().setDividerHeight(2);
    // Started on the shared thread pool each time the view is created.
    loadTask = new LocalFileLoadTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR);
    if (isEditMode) {
      getListView();
      ListView v = getListView();
      // The context menu, and so deleting, is registered only in edit mode.
      v.setOnCreateContextMenuListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared first so the refresh runs only once per argument.
    if (refreshOnResume) {
      refreshOnResume = false;
      refresh();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Set in onStart rather than onResume, so populateList also fills the list while the fragment
    // is started but paused.
    resumed = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    resumed = false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    Activity a = getActivity();
    if (a == null)
      return;
    if (isEditMode)
      a.getMenuInflater().inflate(R.menu.mapsfile_manage_context, menu);
    // After the fragment's own items are added, the activity may add its items too.
    super.requireActivity().onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantRes) {
    // Hands results to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
    // with the request code.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantRes, this);
  }

  // ---------------------- Helper Methods ----------------------
  //
  public static void populateList(MapFileListFragment fragment, List<StorageEntry> fileList) {
    // A scan that finishes after onStop is not shown; a later refresh has to scan again.
    if (!fragment.resumed)
      return;
    ListView list;
    try {
      // make sure the list view exists
      fragment.getListView();
      list = fragment.getListView();
    } catch (IllegalStateException ise) {
      // getListView throws IllegalStateException when the content view does not exist yet; the
      // list is then left unfilled.
      Log.w(TAG, "getListView failed e=" + ise);
      return;
    }
    // A fresh adapter replaces any earlier one, so deleteMapFile always works on the current
    // entries.
    fragment.adapter = new MapFileAdapter(list);
    fragment.setListAdapter(fragment.adapter);
    // For a null or empty list the adapter keeps no entries and only the empty text shows.
    if (fileList == null || fileList.isEmpty()) {
      fragment.setEmptyText(fragment.getString(R.string.maps_file_no_files));
    } else {
      MapFileAdapter adapter = fragment.adapter;
      adapter.mode = fragment.isEditMode ?
              MapFileAdapter.SourceMode.LOCAL_EDIT : MapFileAdapter.SourceMode.LOCAL_CHOOSE;
      // One LayerSpec per StorageEntry in the same order, so adapter position i matches mapFiles
      // index i.
      adapter.entries = new ArrayList<>();
      for (StorageEntry sf : fileList)
        adapter.entries.add(new LayerSpec(sf));
      adapter.notifyDataSetChanged();
      // The click listener is set only when there are entries.
      fragment.adapter.listener = fragment.itemClickListener;
    }
  }

  /**
   * Called for both dialog buttons, and only BUTTON_POSITIVE deletes. idx must be the adapter
   * position of mapFile, which is also its index in mapFiles.
   */
  public void deleteMapFile(StorageEntry mapFile, final int idx, DialogInterface dialog, int which) {
    i.v.v.dismissDialog(dialog, getActivity());
    if (which == DialogInterface.BUTTON_POSITIVE) {
      String fileName = mapFile.name;
      FragmentActivity a = getActivity();
      if (a != null) {
        // The same permission rule as for selecting a file applies to dir-type 0.
        if (mapFile.dirType == 0 &&
                !EasyPermissions.hasPermissions(a, WRITE_EXTERNAL_STORAGE)) {
          Toast.makeText(a, R.string.toast_only_searching_maps_in_internal_storage,
                  Toast.LENGTH_LONG).show();
        } else {
          // fileFor rebuilds the path from the dir-type, the relative path and the name.
          File mapFileFull = fileFor(mapFile);
          boolean res = false;
          try {
            // File.delete reports most failures by returning false; exceptions such as
            // SecurityException are logged and also count as failure.
            res = mapFileFull.delete();
          } catch (Exception ex) {
            Log.w(TAG, "delete failed with " + ex, ex);
          }
          if (res) {
            Toast.makeText(a, R.string.maps_file_deleted, Toast.LENGTH_SHORT).show();
            // Removing the same index from the adapter and mapFiles keeps both lists aligned.
            // mapFiles has to shrink before the save task below reads it.
            adapter.entries.remove(idx);
            adapter.notifyDataSetChanged();
            // remove from list
            mapFiles.remove(idx);
            // inform event listeners about the deleted map file
            BaseRecord event = new TrackRecord();
            event.title = mapFileFull.getAbsolutePath();
            EventBus.getDefault().post(event);
            // update the stored meta json
            new MapFileMetaSaveTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            Toast.makeText(a, R.string.maps_file_delete_failed, Toast.LENGTH_SHORT).show();
          }
        }
      }
      // Sent for every confirmed delete, whether or not it succeeded and whether or not the
      // activity was present.
      AnalyticsTracker.getInstance().sendEvent(AppScreen.MapFileDelete);
    }
    // else negative button or dismiss - nothing to do
  }

  /**
   * Starts a scan unless one is already running or the activity is missing or dead.
   */
  public final void loadMapFiles() {
    FragmentActivity activity = getActivity();
    if (scanTask != null || activity == null)
      return;

    // is activity already dead -> DO NOT display map stuff
    if (DeviceInfo.isActivityDead(activity))
      return;

    // without the storage permission the public external storage is not searched
    final StorageDirs dirsToRead;
    // check if we have permission to read files from external storage
    if (EasyPermissions.hasPermissions(activity, WRITE_EXTERNAL_STORAGE))
      dirsToRead = storageDirs;
    else {
      // Without the permission a copy of the dirs is scanned with externalPublic set to null, so
      // that dir is skipped and storageDirs itself stays unchanged.
      dirsToRead = new StorageDirs();
      StorageDirs sd = this.storageDirs;
      dirsToRead.externalPrivate = sd.externalPrivate;
      dirsToRead.externalPublic = sd.externalPublic;
      dirsToRead.internalPrivate = sd.internalPrivate;
      dirsToRead.externalPublic = null;
      // The toast shows only when no rationale is due.
      if (!PermissionHelper.newInstance(this).shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
        Toast.makeText(activity,
                R.string.toast_only_searching_maps_in_internal_storage,
                Toast.LENGTH_LONG).show();
      }
    }
    // onPostExecute runs on the UI thread, so mapFiles, scanTask and the adapter are changed only
    // there.
    scanTask = new MapScanTask(activity) {
      @Override
      public void onPostExecute(List<MapDirectory> scannedDirs) {
        i.v.v.dismissDialog(progressDialog, activityRef.get());
        Context context = MyWorkoutsApp.getAppContext();
        ArrayList<StorageEntry> found = new ArrayList<>();
        for (MapDirectory md : scannedDirs) {
          // Directories in which no files were counted are skipped.
          if (md.countFiles() == 0)
            continue;
          String dirPath = md.directory.getAbsolutePath();
          File[] dirs = dirsToRead.toArray();
          // the index of the matching storage dir is the dir-type of its files
          boolean known = false;
          int dirType;
          // dirType is the index into toArray(). fileFor maps 0/1/2 to
          // externalPublic/externalPrivate/internalPrivate, so toArray must return them in that
          // order. Paths must match exactly, or the directory is skipped.
          for (dirType = dirs.length - 1; dirType >= 0; dirType--) {
            File dir = dirs[dirType];
            // Only an exact absolute-path match counts.
            if (dir != null && dir.getAbsolutePath().equals(dirPath)) {
              known = true;
              break;
            }
          }
          if (!known)
            continue;
          ArrayList<MapFileEntry> entries = new ArrayList<>();
          md.collectFiles(entries);
          for (MapFileEntry entry : entries) {
            File file = entry.getFile();
            // For dir-type 0, files for which isInAppExternalFolder holds are not listed.
            if (dirType == 0 && i.v.v.isInAppExternalFolder(context, file.getAbsolutePath()))
              continue;
            StorageEntry mapFile = new StorageEntry(entry);
            mapFile.dirType = dirType;
            String parentPath = file.getParentFile().getAbsolutePath();
            String subDir = "";
            // Example: dirPath /sdcard/maps with parent /sdcard/maps/alps gives relPath "/alps"
            // and subDir "alps"; a file directly in /sdcard/maps gives relPath "" and subDir "".
            String relPath = parentPath.replace(dirPath, "");
            if (relPath.startsWith("/")) {
              if (relPath.length() != 1)
                subDir = relPath.substring(1);
            } else
              subDir = relPath;
            mapFile.relativePath = subDir;
            found.add(mapFile);
          }
        }
        // Sorted before saving and listing, so the order of mapFiles is the adapter order.
        Collections.sort(found, FileNameComparator::compareByName);
        // Assigned before the save task starts, because that task reads fragment.mapFiles.
        mapFiles = found;
        new MapFileMetaSaveTask(MapFileListFragment.this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        // Cleared before populateList so a later refresh can start a new scan.
        scanTask = null;
        if (DeviceInfo.isActivityAlive(activityRef.get()))
          populateList(MapFileListFragment.this, mapFiles);
      }
    };
    // The directories are scanned in this order; null entries, such as externalPublic without the
    // permission, are skipped by the task.
    scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            dirsToRead.internalPrivate, dirsToRead.externalPrivate,
            dirsToRead.externalPublic);
  }

  /**
   * Loads directly when access is granted or outside edit mode. In edit mode without access it
   * asks with RC_PERM_READ_EXTERNAL; onPermissionsGranted or onPermissionsDenied then load either
   * way.
   */
  public final void refresh() {
    Activity activity = getActivity();
    if (scanTask != null || activity == null)
      return;
    boolean wrExt = EasyPermissions.hasPermissions(activity, WRITE_EXTERNAL_STORAGE);
    // Outside edit mode, or when access is already granted, the scan starts without asking.
    if (wrExt || !isEditMode) {
      loadMapFiles();
    } else {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE)) {
        // no rationale to show: load what is readable
        loadMapFiles();
        return;
      }
      // let user know about the consequences of not granting this permission
      String rationale = activity.getString(R.string.maps_warning_read_external_not_granted_consequences);
      // The answer comes back through onRequestPermissionsResult to the permission callbacks with
      // RC_PERM_READ_EXTERNAL.
      EasyPermissions.requestPermissions(this, rationale, RC_PERM_READ_EXTERNAL,
              WRITE_EXTERNAL_STORAGE);
    }
  }

  /**
   * Example: dirType 1, relativePath "alps" and name "a.map" give externalPrivate/alps/a.map. A
   * dir-type outside 0 to 2 throws IllegalArgumentException.
   */
  public final File fileFor(StorageEntry mapFile) {
    StorageDirs dirs = this.storageDirs;
    int dirType = mapFile.dirType;
    File baseDir;
    // dir-types: 0 = external public, 1 = external private, 2 = internal private
    if (dirType == 0)
      baseDir = dirs.externalPublic;
    else if (dirType == 1)
      baseDir = dirs.externalPrivate;
    else if (dirType == 2)
      baseDir = dirs.internalPrivate;
    else
      throw new IllegalArgumentException("dT=" + dirType);
    return new File(new File(baseDir, mapFile.relativePath), mapFile.name);
  }

  /**
   * The absolute-path form of fileFor, which is handed to the selection listener.
   */
  public static String pathOf(MapFileListFragment thiz, StorageEntry mapFile) {
    return thiz.fileFor(mapFile).getAbsolutePath();
  }

  public interface OnMapFileSelectedListener {
    void onMapFileSelected(StorageEntry prevMapFile, String prevMapPath);
  }

  /**
   * editMode and refresh are read back in onCreate, and refresh takes effect only when the
   * fragment is first created.
   */
  public static MapFileListFragment newInstance(String currentMapPath,
                                                boolean editMode, boolean refresh) {
    MapFileListFragment f = new MapFileListFragment();
    Bundle args = new Bundle();
    args.putString(OPTION_CURRENT_MAP_PATH, currentMapPath);
    args.putBoolean(OPTION_EDIT_MODE, editMode);
    args.putBoolean(OPTION_REFRESH, refresh);
    f.setArguments(args);
    return f;
  }

}
