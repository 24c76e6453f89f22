/*
 * Runs the storage size measurement from StorageSizeTask and, when it finishes, passes the
 * FileSizeResult to MapDownloadFragment so the download destination dialog can be shown.
 */
package app.settings;

import android.app.Activity;

import app.device.FileSizeResult;
import app.device.StorageSizeTask;

public class FileSystemSizesTask extends StorageSizeTask {

  public final MapDownloadFragment owner;

  public FileSystemSizesTask(MapDownloadFragment owner, Activity act) {
    super(act);
    this.owner = owner;
  }

  @Override
  public void onPostExecute(FileSizeResult size) {
    String sizeStr = "GetFileSystemSizes executed; " + size;
    MapDownloadFragment.showDownloadDestinationDialog(owner, size);
  }

}
