/*
 * Shows an offline Mapsforge map file chosen by the user, on top of BaseMapFragment. The chosen
 * path lives in the "mapsforgeMapFile" preference. The chooser activity's result writes it in
 * onActivityResult, the change listener copies preferences into settings and repaints, and
 * createMapDataStore opens the file named in settings, showing a localized reason in the errorMsg
 * view when it can't. Once opened, the data store is kept in the inherited mapDataStore field and
 * returned as is. A gesture detector is attached to the map view in setupMap and onResume and
 * dropped in onPause, so sideways flings can be posted as a FlingEvent on the EventBus while
 * flingEnabled is set.
 */
package app.mapsforge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.data.WorkoutPrefs;
import app.datepicker.FlingEvent;
import app.mapfiles.BaseMapFragment;
import app.mapfiles.MapFileListFragment;
import app.util.StringUtils;

import com.goebl.droidlib.mapsforge.MapsFileChooserActivity;
import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.fragment.app.FragmentActivity;
import i.v.v;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.reader.MapFile;
import org.myworkouts.R;

public abstract class AbstractMapFragment extends BaseMapFragment {

    /**
     * Request code given to startActivityForResult in openMapFileChooser; onActivityResult matches
     * it to recognise the chooser's answer.
     */
    private static final int REQUEST_CODE_OPEN_FILE = 13096;

    public SharedPreferences prefs;
    public WorkoutPrefs settings;

    public GestureDetector gestureDetector;
    public boolean flingEnabled = false;
    /**
     * Handed to v.isSidewaysFling as the threshold; while flingEnabled is false, its initial
     * value, no fling is examined at all.
     */
    public float flingVelocityThreshold = 1000.0f; // Swipe speed in pixels/s

    /**
     * Runs on each change to the preferences it is registered with. settings is refreshed before
     * the repaint so the repaint sees the new values; changes to any other key only refresh
     * settings.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
            (sp, key) -> {
                    settings.stashPrefs(sp);
                    if("mapsforgeMapFile".equals(key) || "mapsforgeTheme".equals(key)) {
                        repaintMap();
                    }
            };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity a = getActivity();
        // Only the chooser's result is handled, and only while the fragment still has an activity.
        if (requestCode == REQUEST_CODE_OPEN_FILE && a != null) {			/* open MapFile */
            if (resultCode == Activity.RESULT_OK) {
                String fileOpenResultPath = data.getStringExtra("selectedMapPath");
                if (this.prefs != null && v.isNotEmpty(fileOpenResultPath)) {
                    // Cached tiles belong to the old map, so they are purged before the write; the
                    // write then fires prefChangeListener, which refreshes settings and repaints.
                    purgeTileCaches();
                    this.prefs.edit().putString("mapsforgeMapFile", fileOpenResultPath).apply();
                }
            }
        }
    }

    @Override
    public void setupMap() {
        // setupGestureDetector does nothing while mapView is null, so it follows the base setup.
        super.setupMap();
        setupGestureDetector();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyWorkoutsApp.instance.initGraphicFactory();
        // prefs and settings are taken from the app instance here and are relied on as non-null
        // afterwards, including in onDetach and in the preference listener.
        this.prefs = MyWorkoutsApp.instance.getAppPreferences();
        this.settings = MyWorkoutsApp.instance.createSettings();
        // Registered here and removed in onDetach.
        prefs.registerOnSharedPreferenceChangeListener(this.prefChangeListener);
        // Needed for onCreateOptionsMenu to be called at all.
        super.setHasOptionsMenu(true);
    }

    @Override
    public MapDataStore createMapDataStore() {
        // Built only once: while mapDataStore is set it is returned untouched and the error view
        // is not touched either.
        if (mapDataStore == null) {
            final Context context = getContext();
            // Without a context no error text can be loaded, so nothing is opened and null is
            // returned.
            if (context == null) return null;

            String reason = null;
            String result = this.settings.mapsforgeMapFile;
            File mapFile = resolveMapFile(result);
            // An empty setting, or a relative path on SDK 29 or later (where resolveMapFile gives
            // null), counts as not configured.
            if(v.isEmpty(result) || mapFile == null) {
                reason = context.getString(R.string.mapsforge_error_mapfile_not_configured);
            }
            else {
                // A missing file, a directory or an unreadable file all count as not readable; the
                // File itself fills the message's format argument.
                boolean mapFileIsReadable =
                        mapFile.exists()
                                && mapFile.isFile()
                                && mapFile.canRead();
                if(!mapFileIsReadable) {
                    reason = context.getString(R.string.mapsforge_error_mapfile_not_readable, mapFile);
                }
                else {
                    try {
                        // A failed open leaves mapDataStore null, so the next call tries again.
                        mapDataStore = new MapFile(mapFile);
                    } catch (Exception ex) {
                        StringUtils.logErrorException("onStart: mapFile error ", ex, "acme-MVF", ex);
                        reason = context.getString(R.string.mapsforge_error_loading_mapfile, mapFile, ex.getLocalizedMessage());
                    }
                }
            }
            // The view is shown with the reason or hidden on success, so a message from an earlier
            // failed attempt disappears once the file opens.
            TextView errorView = getView().findViewById(R.id.errorMsg);
            if(reason != null) {
                errorView.setText(reason);
                errorView.setVisibility(View.VISIBLE);
            }
            else {
                errorView.setVisibility(View.GONE);
            }
        }
        return mapDataStore;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, final MenuInflater inflater ) {
        inflater.inflate(R.menu.mapsforge_menu_choose_map, menu);
    }

    @Override
    public void onDetach() {
        prefs.unregisterOnSharedPreferenceChangeListener(this.prefChangeListener);

        if(mapView != null) {
            mapView.destroyAll();
            mapView = null;   // BaseMapFragment.onDetach (the super call below) would destroy it again
        }

        tileCaches.clear();
        super.onDetach();
    }

    @Override
    public void onPermissionsGranted(final int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Request 1610 opens the chooser when granted; onPermissionsDenied opens it for the same
        // code too, so the chooser appears either way.
        switch(requestCode) {
            case 1610: {
                openMapFileChooser();
                break;
            }
        }
    }

    @Override
    public boolean requiresStoragePermission() {
        Context ctx = getContext();
        if(ctx == null) return true; // unknown
        File mapFile = resolveMapFile(this.settings.mapsforgeMapFile);
        // No resolvable file means no permission is needed; otherwise v.isInAppExternalFolder decides by the absolute
        // path.
        if(mapFile == null) return false;
        else return !v.isInAppExternalFolder(ctx, mapFile.getAbsolutePath());
    }

    @Override
    public void onPermissionsDenied(final int requestCode, List<String> perms) {
        switch(requestCode) {
            case 1610:
                openMapFileChooser();
                break;
        }
    }

    /**
     * Absolute paths are used as they are; a relative path is resolved against external storage
     * only below SDK 29, and gives null from 29 on, as does an empty setting. Example:
     * "maps/x.map" on SDK 28 gives the external storage directory plus maps/x.map, on SDK 29 null.
     */
    public final File resolveMapFile(String mapsforgeMapFile) {
        if(v.isEmpty(mapsforgeMapFile)) return null;
        else if(mapsforgeMapFile.startsWith("/")) {
            return new File(mapsforgeMapFile);
        }
        else if(Build.VERSION.SDK_INT >= 29) {
            Log.w("acme-MVF", "getMapFile -> null (SDK 29+)");
            return null;
        }
        else {
            return new File(Environment.getExternalStorageDirectory(), mapsforgeMapFile);
        }
    }

    public final void setupGestureDetector() {
        // Created once; onPause clears it so onResume can attach a new one.
        if(this.gestureDetector != null) return;
        final Context ctx = getContext();
        if(this.mapView != null && ctx != null) {
            // Both view and context are needed; if either is missing the field stays null and the
            // next setupMap or onResume tries again.
            this.gestureDetector = new GestureDetector(ctx, new FlingListener());
            this.mapView.setGestureDetector(this.gestureDetector);
        }
    }

    public final void openMapFileChooser() {
        Intent intent = new Intent(getActivity(), MapsFileChooserActivity.class);
        // Read from prefs rather than settings; null when no map has been chosen yet.
        intent.putExtra("OPTION_CURRENT_MAP_PATH",
                this.prefs.getString("mapsforgeMapFile", null));
        startActivityForResult(intent, REQUEST_CODE_OPEN_FILE);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch(item.getItemId()) {
            case R.id.mapsforge_choose_map: {
                FragmentActivity a = getActivity();
                // The chooser opens here only when the permission check passes; the item counts as
                // handled either way.
                if(a != null && MapFileListFragment.checkStoragePermission(a, AbstractMapFragment.this)) {
                    openMapFileChooser();
                }
                return true;
            }
            case R.id.mapsforge_repaint_map:
                // Tiles are purged before the layer is rebuilt, so the repaint does not reuse
                // cached tiles.
                purgeTileCaches();
                repaintMap();
                return true;
        }
        return false ;
    }

    /**
     * Rebuilds the tile layer on the current map view; a position that was never initialized is
     * set first.
     */
    public void repaintMap() {
        final MapView mv = mapView;
        // Also reached from the preference listener, which can fire while no view exists; then
        // only a warning is logged.
        if(mv == null) {
            Log.w("acme-MVF", "rITR mV=0");
            return;
        }
        else {
            if(mv.getModel().mapViewPosition != null
                    && !positionInitialized) {
                initializePosition(mv.getModel().mapViewPosition);
            }
            this.createTileLayer(0, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MapView mv = mapView;
        if(mv != null) {
            // The detector is detached from the view and dropped; onResume builds a new one.
            mv.setGestureDetector(null);
        }
        this.gestureDetector = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupGestureDetector();
    }

    /**
     * Inner class, so it reads flingEnabled and flingVelocityThreshold from the fragment at the
     * moment of each fling; true consumes the fling, false reports it unhandled.
     */
    public class FlingListener extends android.view.GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(!flingEnabled) {
                return false;
            }
            else if(v.isSidewaysFling(e1, e2, velocityX, velocityY, flingVelocityThreshold)) {
                // Only the horizontal velocity is passed on in the event.
                EventBus.getDefault().post(new FlingEvent(velocityX));
                return true;
            }
            else {
                return false;
            }
        }
    }
}
