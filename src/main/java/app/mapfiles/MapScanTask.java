/*
 * Scans the given directories for map files in the background while a cancelable ProgressDialog
 * shows running counts. Each non-null directory gets a MapDirectory that is scanned and sorted,
 * and it is kept only if it holds map files. A ScanProgressThrottle passes progress back through
 * publishScanProgress, and onProgressUpdate reads the counts from the shared progress object.
 * Cancelling the dialog clears running, marks progress cancelled and cancels the task, so the loop
 * stops before the next directory. The activity is held weakly, and callers dismiss the dialog in
 * their own onPostExecute.
 */
package app.mapfiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import app.device.DeviceInfo;
import app.maps.catalog.MapDirectory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

public class MapScanTask extends AsyncTask<File,ScanProgress,List<MapDirectory>> {

  public final WeakReference<Activity> activityRef;
  public final ProgressDialog progressDialog;
  /**
   * Volatile because the cancel listener writes it on the UI thread while doInBackground reads it.
   */
  public volatile boolean running;
  public final ScanProgress progress;

  public MapScanTask(Activity a) {
    super();
    this.running = true;
    this.progress = new ScanProgress();
    this.activityRef = new WeakReference<>(a);
    progressDialog = new ProgressDialog(a);
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener((dialog) -> {
      running = false;
      progress.cancelled = true;
      cancel(true);
    });
  }

  // lets the scan listener publish progress from outside the task
  public static void publishScanProgress(MapScanTask task, ScanProgress[] values) {
    task.publishProgress(values);
  }

  @Override
  public List<MapDirectory> doInBackground(File... searchDirs) {
    ScanProgressThrottle listener = new ScanProgressThrottle(this);
    List<MapDirectory> maps = new ArrayList<>();
    for (File dir : searchDirs) {
      if (dir==null)
        continue;
      dir.getAbsolutePath();
      // Checked once per directory, so a cancel takes effect between directories.
      if (!running)
        break;
      if (!dir.isDirectory()) {
        Log.w(TAG, "no directory: "+dir.getAbsolutePath());
        continue;
      }
      if (!dir.isDirectory())
        throw new IllegalArgumentException("not a dir: " + dir);
      MapDirectory md = new MapDirectory(dir, null);
      md.scan(listener, true);
      md.sort();
      // Only directories holding map files are returned.
      if (md.hasMapFiles()) {
        maps.add(md);
        md.countFiles();
      }
    }
    return maps;
  }

  @Override
  public void onCancelled() {
    running = false;
    progress.cancelled = true;
  }

  @Override
  public void onPreExecute() {
    Activity a = activityRef.get();
    // Without a live activity no dialog is shown, although one was already built in the
    // constructor.
    if (a == null || DeviceInfo.isActivityDead(a))
      return;
    progressDialog.show();
    progressDialog.setMessage(a.getString(R.string.map_scanner_message));
  }

  @Override
  public void onProgressUpdate(ScanProgress... progress) {
    super.onProgressUpdate(progress);
    Activity a = activityRef.get();
    if (a == null || DeviceInfo.isActivityDead(a))
      return;
    // The counts come from the task's own progress object; the parameter of the same name is not
    // read for them.
    String msg = a.getString(R.string.map_scanner_found_files, this.progress.mapCount,
           this.progress.fileCount);
    progressDialog.setMessage(msg);
  }

  private static final String TAG = "app-MFS";
}
