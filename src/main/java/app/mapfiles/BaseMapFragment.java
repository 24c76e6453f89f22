/*
 * Base fragment that shows a mapsforge MapView with one tile renderer layer and restores its
 * position from per-class shared preferences. On the lifecycle path, onViewCreated creates the
 * preferences, and onViewStateRestored then calls checkPermissionsAndCreateLayersAndControls,
 * which either asks for storage permission through EasyPermissions or runs setupMap. setupMap
 * configures the view, adds a tile cache, builds the renderer layer with the chosen render theme,
 * and applies the initial position. Subclasses supply the map data, the initial position and the
 * storage requirement, and they must also be AbstractMapFragment instances, because settings are
 * read through that cast. onPause saves the position, while onDestroyView and onDetach release the
 * view and the caches.
 */
package app.mapfiles;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import app.mapsforge.AbstractMapFragment;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.FrameBufferModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.myworkouts.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base fragment showing a mapsforge map view with a tile renderer layer.
 */
public abstract class BaseMapFragment extends Fragment
        implements ActivityCompat.OnRequestPermissionsResultCallback, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "app-MVTF";
    private static final String THEME_TAG = "app-RTh";

    // view, layers and layout _________________________________________________________________
    public MapView mapView = null;
    /**
     * Set to null when createTileLayer reloads; the new store created there is held in a local
     * variable, not in this field.
     */
    public MapDataStore mapDataStore;
    /**
     * Stays false until getInitialPosition first returns a non-null position, so
     * initializePosition keeps retrying until then.
     */
    public boolean positionInitialized = false;
    /**
     * createTileLayer reads index 0, so setupMap must add a cache first. None is added when no
     * context is available, and the list is emptied in onDestroyView and onDetach.
     */
    public final List<TileCache> tileCaches = new ArrayList<>();

    /**
     * Created in onViewCreated only when an activity is attached; setupMap and onPause read it.
     */
    public PreferencesFacade preferences;

    /**
     * May return null; initializePosition then leaves the current center alone.
     */
    public abstract MapPosition getInitialPosition();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // keeps the zoom limits within 8..20 and resets an out-of-range zoom level to 15
    public void clampZoomLevels(final IMapViewPosition mapViewPosition) {
        // Zoom level 5 or 22 both become 15, not the nearest limit; a level such as 12 is left
        // unchanged.
        if (mapViewPosition.getZoomLevelMin() < 8)
            mapViewPosition.setZoomLevelMin((byte) 8);
        if (mapViewPosition.getZoomLevelMax() > 20)
            mapViewPosition.setZoomLevelMax((byte) 20);
        if (mapViewPosition.getZoomLevel() < 8)
            mapViewPosition.setZoomLevel((byte) 15);
        if (mapViewPosition.getZoomLevel() > 20)
            mapViewPosition.setZoomLevel((byte) 15);
    }

    /**
     * Returning null means no tile renderer layer is added, and after a reload the map is left
     * without one.
     */
    public abstract MapDataStore createMapDataStore();

    public void refreshPosition() {
        final MapView tmpMapView = mapView;
        if (null == tmpMapView) return;
        // Applies the initial position only under the conditions checked in initializePosition,
        // and then clamps the zoom.
        initializePosition(tmpMapView.getModel().mapViewPosition);
    }

    public void applyDisplayScale() {
        // The layer is rebuilt at index 0 so it sits below any other layers, replacing an existing
        // TileRendererLayer first.
        createTileLayer(0, true);
        final MapView tmpMapView = mapView;
        if (null != tmpMapView) {
            // scale factor 0.7 for the display model
            final DisplayModel displayModel = tmpMapView.getModel().displayModel;
            displayModel.setUserScaleFactor(0.7f);
        }

        final ViewTreeObserver observer
                = tmpMapView.getViewTreeObserver();
        // The listener runs on the first global layout after this call, removes itself so it fires
        // only once, and then calls onMapReady, when the view has its size.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The observer is fetched again because the one obtained earlier may no longer be
                // alive when layout happens.
                final ViewTreeObserver currentObserver = tmpMapView.getViewTreeObserver();
                if (currentObserver.isAlive()) {
                    currentObserver.removeGlobalOnLayoutListener(this);
                    onMapReady();
                }
            }
        });
    }

    /**
     * Hook for subclasses that runs once after the map view's first layout; it does nothing by
     * default.
     */
    public void onMapReady() {
    }

    public int getLayoutId() {
        return R.layout.fragment_mapsforge;
    }

    public void setupMap() {
        mapView = (MapView) getView().findViewById(R.id.mapView);
        // Restores the saved center and zoom from preferences, so it depends on onViewCreated
        // having run first.
        mapView.getModel().mapViewPosition.init(preferences);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);

        mapView.setBuiltInZoomControls(true);
        mapView.getMapZoomControls().setAutoHide(true);
        mapView.getMapZoomControls().setZoomLevelMin((byte) 8);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

        if (null == mapView) Log.e(TAG, "cTC mV=null");
        else {
            // Taken from the mapsforgePersistTiles setting and passed as the last argument of
            // createTileCache; the cast fails for subclasses that are not AbstractMapFragment.
            final boolean transparent = ((AbstractMapFragment) this).settings.mapsforgePersistTiles;
            final FragmentActivity context = getActivity();
            if (null != context) {
                final int tileSize = mapView.getModel().displayModel.getTileSize();
                final FrameBufferModel frameBufferModel = mapView.getModel().frameBufferModel;
                final double overdrawFactor;
                overdrawFactor = frameBufferModel.getOverdrawFactor();
                // This cache has to be added before applyDisplayScale, because createTileLayer
                // reads tileCaches.get(0).
                tileCaches.add(AndroidUtil.createTileCache(
                        context,
                        "org.myworkouts",
                        tileSize,
                        1f,
                        overdrawFactor,
                        transparent));
            }
        }

        // The tile layer is built before the position is refreshed, so the clamped zoom limits are
        // in place when the initial position is applied.
        applyDisplayScale();

        refreshPosition();
    }

    /**
     * insertPos is the layer index for the new renderer layer. With loadNew set, the first
     * TileRendererLayer found is removed without a redraw and then destroyed before a new one is
     * created.
     */
    public void createTileLayer(final int insertPos, final boolean loadNew) {
        if (null == mapView) {
            Log.e(TAG, "cTRL mV=null!");
            return;
        }
        final Layers layers = mapView.getLayerManager().getLayers();
        if (loadNew) {
            Layer existingLayer = null;
            for (final Layer layer : layers) {
                if (layer instanceof TileRendererLayer) {
                    existingLayer = layer;
                    break;
                }
            }
            if (existingLayer != null) {
                layers.remove(existingLayer, false);
                existingLayer.onDestroy();
            }
            mapDataStore = null;
        }

        final MapDataStore mapDataStore = createMapDataStore();
        if (mapDataStore != null) {
            clampZoomLevels(mapView.getModel().mapViewPosition);
            // Throws IndexOutOfBoundsException when no cache was added, which happens when
            // setupMap had no activity.
            final TileCache tileCache = tileCaches.get(0);
            final IMapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
            final String renderThemePath = ((AbstractMapFragment) this).settings.mapsforgeTheme;
            XmlRenderTheme theme;
            final Context context = MyWorkoutsApp.getAppContext();
            final InternalRenderTheme dfltTheme = InternalRenderTheme.DEFAULT;
            try {
                // Keys starting with "assets:" load one of the bundled themes and keys starting
                // with "intern:" pick a built-in mapsforge theme. An unknown key, or a failure
                // while loading, falls back to InternalRenderTheme.DEFAULT with a warning.
                if ("assets:andromaps_cycle".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ANDROMAPS_CYCLE);
                } else if ("assets:andromaps_hc".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ANDROMAPS_HC);
                } else if ("assets:andromaps_hike".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ANDROMAPS_HIKE);
                } else if ("assets:andromaps_light".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ANDROMAPS_LIGHT);
                } else if ("assets:andromaps_mtb".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ANDROMAPS_MTB);
                } else if ("assets:elements".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ELEMENTS);
                } else if ("assets:elevate".equals(renderThemePath)) {
                    theme = BundledRenderTheme.loadTheme(context, BundledRenderTheme.ELEVATE);
                } else if ("intern:osmarender".equals(renderThemePath)) {
                    theme = InternalRenderTheme.OSMARENDER;
                } else if ("intern:default".equals(renderThemePath)) {
                    theme = dfltTheme;
                } else {
                    Log.w(THEME_TAG, "unknown/unhandled theme: " + renderThemePath);
                    theme = dfltTheme;
                }
            } catch (final Exception e) {
                Log.w(THEME_TAG, "cannot create rendertheme; key=" + renderThemePath);
                theme = dfltTheme;
            }
            final boolean aaDfltsTransparent = false;
            final Layer tileRendererLayer = AndroidUtil
                    .createTileRendererLayer(tileCache, mapViewPosition,
                            mapDataStore,
                            theme,
                            aaDfltsTransparent,
                            true,
                            true);
            // add Layer to Layers of layerManager ...
            final Layers mapVLayers = mapView.getLayerManager().getLayers();
            // The layer list is locked while inserting, so the change does not overlap other code
            // that synchronizes on the same list.
            synchronized (mapVLayers) {
                mapVLayers.add(insertPos, tileRendererLayer);
            }
        }
    }

    /**
     * Sets up the map if the required permissions are granted, otherwise requests them.
     */
    @AfterPermissionGranted(122)
    public void checkPermissionsAndCreateLayersAndControls() {

        // Request code 122 matches the annotation, so EasyPermissions calls this method again once
        // every requested permission is granted.
        final FragmentActivity activity = getActivity();
        if (null != activity) {
            final String[] perms = getRequiredPermissions();
            // A null permission array means nothing is required, and the map is set up at once.
            if ((null != perms) && !EasyPermissions.hasPermissions(activity, perms)) {
                EasyPermissions.requestPermissions(this, getStorageRationale(), 122, perms);
            } else {
                setupMap();
            }
        }
    }

    /**
     * Used as the rationale text when permission is requested; it is null exactly when
     * getRequiredPermissions returns null.
     */
    public String getStorageRationale() {
        if (requiresStoragePermission()) {
            return getString(R.string.maps_warning_read_external_not_granted_consequences);
        } else {
            return null;
        }
    }

    public abstract boolean requiresStoragePermission();

    /**
     * Requests only WRITE_EXTERNAL_STORAGE, and only when the subclass says storage is needed.
     */
    public String[] getRequiredPermissions() {
        if (requiresStoragePermission()) {
            return new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                   final ViewGroup container,
                   final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                getLayoutId(),
                container,
                false); // attachToRoot
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {

        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and reruns the method annotated for request 122.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The preferences file is named after the concrete subclass, so each map fragment type
        // keeps its own saved position.
        if (null != activity)
            preferences = new AndroidPreferences(
                    activity.getSharedPreferences(
                            this.getClass().getSimpleName(),
                            Context.MODE_PRIVATE));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onViewCreated, so the preferences and the view already exist when setupMap is
        // reached.
        checkPermissionsAndCreateLayersAndControls();
    }

    @Override
    public void onPermissionsDenied(final int requestCode, @NonNull final List<String> perms) {
        final int permCount = perms.size();
        final Context context = getContext();
        // A dialog is shown only when at least one permission is permanently denied; an ordinary
        // denial does nothing here.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            final ArrayList<String> consequences = new ArrayList<>(3);
            if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                consequences.add(getString(R.string.maps_warning_read_external_not_granted_consequences));
            if (perms.contains(Manifest.permission.ACCESS_FINE_LOCATION))
                consequences.add(getString(R.string.maps_warning_gps_not_granted_consequences));
            // The settings hint is always added, so the rationale is empty only when the joined
            // strings are empty; in that case the library's own text is used.
            consequences.add(getString(R.string.open_app_settings_to_modify_permissions));

            String rationale = i.v.v.join(consequences, "\n\n");
            if (TextUtils.isEmpty(rationale)) {
                rationale = context.getString(pub.devrel.easypermissions.R.string.rationale_ask_again);
            }
            final String title = null;
            String title_1;
            // title is always null, so the library's settings dialog title is always used, and the
            // OK and Cancel labels below are likewise always filled in.
            if (TextUtils.isEmpty(title)) {
                title_1 = context.getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
            } else
                title_1 = null;
            String positiveButtonText = null;
            if (TextUtils.isEmpty(positiveButtonText)) {
                positiveButtonText = context.getString(android.R.string.ok);
            }
            String negativeButtonText = null;
            if (TextUtils.isEmpty(negativeButtonText)) {
                negativeButtonText = context.getString(android.R.string.cancel);
            }
            new AppSettingsDialog.Builder(this)
                    .setThemeResId(-1)
                    .setRationale(rationale)
                    .setTitle(title_1)
                    .setPositiveButton(positiveButtonText)
                    .setNegativeButton(negativeButtonText)
                    .setRequestCode(16061)
                    .build().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        if (null != mapView) {
            // The position is saved only while the view exists, but the preferences are committed
            // in every case.
            mapView.getModel().mapViewPosition.save(preferences);
        }
        preferences.save();
        super.onPause();
    }

    public void purgeTileCaches() {
        // Each cache is purged on its own, so a failure in one is logged and the remaining caches
        // are still purged.
        for (final TileCache tileCache : tileCaches) {
            try {
                tileCache.purge();
            } catch (final Exception t) {
                Log.w(TAG, "purging tileCache failed: e=" + t, t);
            }
        }
    }

    @Override
    public void onDestroyView() {
        final MapView tmpMapView = mapView;
        if (null != tmpMapView) {
            // mapView is nulled after destroyAll, so later calls to createTileLayer or
            // refreshPosition return early instead of using a destroyed view.
            tmpMapView.destroyAll();
            mapView = null;
        }
        // Clearing the list lets the next setupMap start again with a fresh cache at index 0.
        tileCaches.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        final MapView tmpMapView = mapView;
        // mapView is not nulled here, so destroyAll runs again on a view that onDestroyView has
        // not already released.
        if (null != tmpMapView)
            tmpMapView.destroyAll();
        tileCaches.clear();
        super.onDetach();
    }

    @Override
    public void onPermissionsGranted(final int requestCode, @NonNull final List<String> perms) {
    }

    public void initializePosition(final IMapViewPosition mvp) {
        if (mvp == null) {
            Log.w(TAG, "initializePosition: mvp=null");
            return;
        }
        final LatLong center = mvp.getCenter();
        final LatLong origin = new LatLong(0.0, 0.0);
        // The position is reapplied on the first call, or whenever the center is exactly (0.0,
        // 0.0). For example, a center at 48.1, 11.5 after the initial position has been set is
        // kept as it is.
        final boolean reinitialize = (center.equals(origin) || !positionInitialized);
        if (reinitialize) {
            final MapPosition initialPosition = getInitialPosition();
            if (initialPosition != null) {
                positionInitialized = true;
                mvp.setMapPosition(initialPosition);
            }
        }
        // Clamping runs even when the position is kept, so a stored zoom of 3 becomes 15.
        clampZoomLevels(mvp);
    }

}
