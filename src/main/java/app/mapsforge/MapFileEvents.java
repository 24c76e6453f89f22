/*
 * Keeps the "mapsforgeMapFile" preference in step with map files deleted or downloaded elsewhere,
 * by listening on the default EventBus from construction on, with every handler run on the main
 * thread. A deleted map clears the preference only if it was the selected one, a downloaded map
 * becomes the selection only if none was set, and both delete the local digest file. An
 * ActivityHolder event opens the map settings screen from the activity it carries.
 */
package app.mapsforge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.mapfiles.ActivityHolder;
import app.mapfiles.RouteRecord;
import app.mapfiles.TrackRecord;
import app.settings.MapSettingsFragment;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFileEvents {

    public final Context context;

    public MapFileEvents(Context ctx) {
        this.context = ctx;
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDeletedEvent(TrackRecord rec) {
        String deletedMapFile = rec.title;
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        String currentMapFile = prefs.getString("mapsforgeMapFile", "");
        // The record's title is compared with equals, so only an exact match of the stored path
        // clears the selection.
        if(v.isNotEmpty(currentMapFile) && currentMapFile.equals(deletedMapFile)) {
            prefs.edit().remove("mapsforgeMapFile").apply();
        }
        deleteDigestFile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadedEvent(RouteRecord rec) {
        String downloadedMapFile = rec.title;
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        String currentMapFile = prefs.getString("mapsforgeMapFile", "");
        // An existing selection is never replaced by a download.
        if(v.isEmpty(currentMapFile)) {
            prefs.edit().putString("mapsforgeMapFile", downloadedMapFile).apply();
        }
        deleteDigestFile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDownloadActivity(ActivityHolder holder) {
        Activity a = holder.activity;
        a.startActivity(MapSettingsFragment.createIntent(a));
    }

    /**
     * Deletes localMapsforgeFiles.json.gz from the app's files directory. A false result, which
     * includes the file not existing, and any exception only lead to a warning, never to a thrown
     * error.
     */
    public final void deleteDigestFile() {
        boolean deleted = false;
        try {
            final String digestFilename = "localMapsforgeFiles.json.gz";
            File localMapFileDigest = new File(this.context.getFilesDir(), digestFilename);
            deleted = localMapFileDigest.delete();
        }
        catch (Exception ex) {
            Log.w("acme-MFLD", "error deleting file " + ex, ex);
        }
        if(!deleted) {
            Log.w("acme-LMObs", "removeDigestFile -> 0");
        }
    }
}
