/*
 * Writes the fragment's current mapFiles as a JSON array, built from each entry's toJson(), into
 * META_FILE under the app's files directory, on a background thread. The fragment starts this task
 * after a scan and after each delete, so it must set mapFiles first. Any failure, including a null
 * list, is only logged, and the task returns null.
 */
package app.mapfiles;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// saves the map-file meta-data to the private app storage
public class MapFileMetaSaveTask extends AsyncTask<Void,Void,Void> {
  public final MapFileListFragment fragment;
  public static final String META_FILE = "localMapsforgeFiles.json.gz";

  public MapFileMetaSaveTask(MapFileListFragment frg) {
    super();
    fragment = frg;
  }
  @Override
  public Void doInBackground(Void... params) {
    Context a = MyWorkoutsApp.getAppContext();
    List<StorageEntry> mapFiles = fragment.mapFiles;
    try {
      JSONArray jsonRoot = new JSONArray();
      for (StorageEntry e : mapFiles) {
        JSONObject data=e.toJson();
        jsonRoot.put(data);
      }
      // The file lies in the app's internal files dir, not in any of the scanned storage dirs.
      File dataFile = new File (a.getFilesDir(), META_FILE);
      i.v.v.writeTextFile(jsonRoot.toString(), dataFile);
    }
    catch (Exception ex) {
      Log.w(TAG, "error writing file-metas "+ex, ex);
    }
    return null;
  }
  private static final String TAG = "app-MFLD";
}
