/*
 * Reads a cached JSON array of local map file records off the UI thread, turning each object into
 * a StorageEntry, and hands the list to its owning fragment. doInBackground returns null when no
 * cache file exists, and onPostExecute then asks the owner to refresh instead of filling the list.
 * Results are dropped unless the owner is resumed.
 */
package app.mapfiles;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.maps.catalog.MapFileEntry;
import i.v.v;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loader task for the list of MapsForge files in local storage. */
public class LocalFileLoadTask extends AsyncTask<Void, Void, List<StorageEntry>> {

    /** Needed by callback methods. */
    public final MapFileListFragment owner;

    /** Ctor. */
    public LocalFileLoadTask(MapFileListFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public List<StorageEntry> doInBackground(Void... params) {
        // context
        final Context ctx = owner.getContext();

        // cached list of local map files
        final File json = new File(ctx.getFilesDir(), "localMapsforgeFiles.json.gz");

        // map list
        List<StorageEntry> mapList = null;

        try {
            // A directory at the cache path counts as missing, leaving mapList null.
            if (json.exists() && json.isFile()) {
                // Allocated once the file exists, so an empty array gives an empty list that gets
                // populated rather than refreshed.
                mapList = new ArrayList<StorageEntry>();

                final String allJson = v.readTextFile(json);
                final JSONArray array = new JSONArray(allJson);
                for (int k = 0; k < array.length(); k++) {
                    final JSONObject o = array.getJSONObject(k);

                    // convert file entry and set properties
                    final StorageEntry entry = new StorageEntry();
                    MapFileEntry.fromJson(o, entry);
                    // Entries without dirType default to 2; a missing relativePath becomes an
                    // empty string.
                    entry.dirType = o.optInt("dirType", 2);
                    entry.relativePath = o.optString("relativePath");

                    mapList.add(entry);
                }
            }
        } catch (Exception e) {
            // The error is only logged; entries added before it stay in the returned list.
            Log.e("mapsapp-MFLD", "reading "+json+" failed: "+e);
        }

        return mapList;
    }


    @Override
    public void onPostExecute(List<StorageEntry> mapList) {
        // Skipped when the owner isn't resumed, so a late result leaves a paused fragment
        // untouched.
        if (owner.resumed) {
            owner.mapFiles = mapList;
            if (mapList == null) {
                // nothing loaded
                owner.refresh();
            } else {
                // populate UI
                MapFileListFragment.populateList(owner, mapList);
            }
        }
    }
}
