/*
 * Map fragment that follows the device's GPS position. While resumed and permitted it registers
 * itself for GPS updates, keeps the latest accepted fix in lastLocation, and pushes each accepted
 * fix to its location layer. When auto-centering is on, each fix also recenters the map; a
 * map-position observer turns auto-centering off once the user moves the map, and a center button
 * turns it back on. onPause saves the auto-center flag and the last position to preferences so
 * getInitialPosition can center the next map before a fresh fix arrives. onLocationChanged,
 * disableMyLocation and enableMyLocationIfPermitted all synchronize on the fragment itself.
 */
package app.mapsforge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.workout.support.WorkoutStateListener;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.datastore.MapDataStore;
import org.myworkouts.R;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * A fragment containing a map. It shows my current position.
 */
public class MyLocationMapFragment extends AbstractMapFragment implements WorkoutStateListener, LocationListener {

    /**
     * Latest accepted fix, or a position restored from preferences whose time is never set, so
     * onWorkoutStateChanged passes goodPosition false for it.
     */
    public Location lastLocation;
    public boolean usingFallbackLocation;
    public LocationManager locationManager;
    /**
     * Tells disableMyLocation whether there is a registration to remove, so removeUpdates is
     * skipped when nothing was started.
     */
    public boolean locationListening;
    /**
     * True only after the GPS update request succeeded; onLocationChanged scores non-GPS fixes
     * only while this is set.
     */
    public boolean locationUpdatesActive;
    public MapActivity myLocationLayer;
    /**
     * When true, each accepted fix recenters the map; stored in and read from the autoCenter
     * preference.
     */
    public boolean autoCenter;
    /**
     * Set just before a programmatic recenter so the position observer does not take that move for
     * a user drag; the observer clears it on its next call.
     */
    public boolean recentlyCentered;
    /**
     * Map center seen by the previous observer call, used to tell whether the map actually moved.
     */
    public LatLong lastCenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later location call in this class goes through this manager.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void setupMap() {
        super.setupMap();
        // Create the my-location layer
        myLocationLayer = new MapActivity(getActivity());
        mapView.getLayerManager().getLayers().add(myLocationLayer);

        // Runs on every map position change, including the setCenter calls in
        // onWorkoutStateChanged. Example: autoCenter is on, the user drags the map,
        // recentlyCentered is false and the new center differs from lastCenter, so autoCenter is
        // switched off and the center button is shown.
        mapView.getModel().mapViewPosition.addObserver(() -> {
            // when user moves the map, turn AutoCenter off (and show the center button)
            if (autoCenter && !recentlyCentered && lastCenter != null) {
                final LatLong currentCenter = getCurrentCenter();
                if (!currentCenter.equals(lastCenter)) {
                    autoCenter = false;
                    // Posted to the map view so the button is changed on the UI thread.
                    mapView.post(this::updateCenterButton);
                }
            }
            lastCenter = getCurrentCenter();
            recentlyCentered = false;
        });

        enableMyLocation(); // listen for location updates
    }

    @Override
    public MapPosition getInitialPosition() {
        // check for a valid (= most recent lastLocation) for centering the map
        MapPosition mapPosition = null;
        // Once a fallback lookup has found nothing (usingFallbackLocation set and lastLocation
        // still null), the GPS and preference lookups are skipped and the map data store's start
        // position is used.
        if (!usingFallbackLocation || lastLocation != null) {
            Context ctx = getActivity();
            if (ctx != null && hasLocationPermission()) {
                try {
                    if (lastLocation == null) {
                        // Needs ACCESS_FINE_LOCATION, checked by hasLocationPermission above; any
                        // exception here lands in the catch and leaves mapPosition null.
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (lastLocation == null) {
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(getActivity(), R.string.gps_not_enabled_start_workout, Toast.LENGTH_LONG).show();
                        }
                        usingFallbackLocation = true;
                        // These values are stored by onPause. A value of 0 in either coordinate counts
                        // as not stored, so a real position exactly on the equator or the prime
                        // meridian is ignored.
                        double lat = preferences.getDouble("lastLocationLat", 0D);
                        double lon = preferences.getDouble("lastLocationLng", 0D);
                        if (lat != 0 && lon != 0) {
                            lastLocation = new Location("dummy");
                            lastLocation.setLatitude(lat);
                            lastLocation.setLongitude(lon);
                        }
                    }
                    if (lastLocation != null) {
                        String gpsState = "lastKnownLocation=" + lastLocation;
                        LatLong latLong = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
                        // 15 is used only when the map view or its position does not exist yet;
                        // otherwise the current zoom is kept after clamping.
                        byte zoom = 15;
                        if (mapView != null && mapView.getModel().mapViewPosition != null) {
                            clampZoomLevels(mapView.getModel().mapViewPosition);
                            zoom = mapView.getModel().mapViewPosition.getZoomLevel();
                        }
                        mapPosition = new MapPosition(latLong, zoom);
                    }
                } catch (Exception e) {
                    Log.w("app-LMVF", "error getting lastLocation e=" + e, e);
                }
            }
        }
        if (mapPosition != null) { // we can center the map correctly
            return mapPosition;
        } else {
            // use the default position of the map data store
            final MapDataStore mapDataStore = createMapDataStore();
            if (mapDataStore != null && mapDataStore.startPosition() != null) {
                Byte zoomLevel = mapDataStore.startZoomLevel();
                // The start zoom is raised to at least 13: a store zoom of 10, or no zoom at all,
                // becomes 13, while 16 stays 16.
                if (zoomLevel == null || zoomLevel < 13) zoomLevel = 13;
                return new MapPosition(mapDataStore.startPosition(), zoomLevel);
            }
        }
        // Null when neither a location nor a store start position is available.
        return null;
    }

    @Override
    public String getStorageRationale() {
        // The two rationale texts are joined with a blank line only when storage permission is
        // also required.
        if (requiresStoragePermission()) {
            return getString(R.string.maps_warning_read_external_not_granted_consequences)
                    + "\n\n"
                    + getString(R.string.maps_warning_gps_not_granted_consequences);
        } else {
            return getString(R.string.maps_warning_gps_not_granted_consequences);
        }
    }

    @Override
    public void refreshPosition() {
        super.refreshPosition();
        // Reads the flag that onPause saved; it defaults to on.
        autoCenter = preferences.getBoolean("autoCenter", true);
        if (getView() != null) {
            // Same handling as updateCenterButton: the button is hidden while auto-centering and
            // shown otherwise. Its click only sets the flag, and the map recenters on the next
            // accepted fix.
            View btnCenter = getView().findViewById(R.id.btn_center);
            if (autoCenter) {
                btnCenter.setVisibility(View.GONE); // nur bei Bedarf einblenden!
            } else {
                btnCenter.setVisibility(View.VISIBLE);
                btnCenter.setOnClickListener((View v) -> {
                    autoCenter = true;
                    btnCenter.setVisibility(View.GONE);
                });
            }
        }
    }

    @Override
    public void onWorkoutStateChanged() {
        if (myLocationLayer != null && lastLocation != null) { // need location drawable != null
            LatLong lastLocationLatLong = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
            // A fix counts as good when its time is within 10 seconds of the clock in either
            // direction. For example, a fix 4 s old is good and one 12 s old is bad, and a
            // position restored from preferences (time 0) is bad.
            boolean goodPosition = Math.abs(System.currentTimeMillis() - lastLocation.getTime()) < 10000; // 10 secs
            myLocationLayer.updatePosition(lastLocationLatLong, goodPosition);

            // This method sets positionInitialized only in the autoCenter branch, so while
            // auto-centering is off the zoom is clamped again on every update.
            if (!positionInitialized) { // check minimal possible zoom
                clampZoomLevels(mapView.getModel().mapViewPosition);
            }

            if (autoCenter) { // center the map on the location
                recentlyCentered = true; // so the move listener keeps autoCenter on
                mapView.getModel().mapViewPosition.setCenter(lastLocationLatLong);
                if (!positionInitialized) {
                    positionInitialized = true;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupGestureDetector();

        // Registers again for the GPS updates that onPause removed.
        enableMyLocationIfPermitted();
    }

    public final LatLong getCurrentCenter() {
        return mapView.getModel().mapViewPosition.getCenter();
    }

    @Override
    public String[] getRequiredPermissions() {
        if (requiresStoragePermission()) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    @Override
    public void onWorkoutStopped() {
    }

    @Override
    public void onLocationChanged(Location latestLocation) {
        // Locks on the fragment, the same monitor that disableMyLocation and
        // enableMyLocationIfPermitted use.
        synchronized (this) {
            // The rating starts at 1, so a fix is always accepted unless GPS updates are active
            // and the fix comes from another provider; only then is it scored against
            // lastLocation.
            int newLocationRating = 1;

            if (locationUpdatesActive && !LocationManager.GPS_PROVIDER.equals(latestLocation.getProvider())) {
                newLocationRating = 0;
                if (lastLocation.hasAccuracy() && latestLocation.hasAccuracy()) {
                    // Accuracy is a radius in meters, so a more accurate new fix gives a positive
                    // difference; the cast truncates toward zero.
                    int accuracyDiffMeters = (int) (lastLocation.getAccuracy() - latestLocation.getAccuracy());
                    newLocationRating += accuracyDiffMeters; // better accuracy => higher rating
                }
                long timeDiffMillis = latestLocation.getTime() - lastLocation.getTime();
                // Each full 2 seconds of newer time adds 1. Example: last accuracy 20 m and new
                // accuracy 8 m give +12, and a fix 5000 ms newer adds 2, so the rating is 14 and
                // the fix is kept. A fix 10 m less accurate and 6000 ms newer scores -10+3 = -7
                // and is dropped.
                int secs = (int) (timeDiffMillis / 2000);
                newLocationRating += secs; // newer time => higher rating
            }

            if (newLocationRating > 0) {
                lastLocation = latestLocation;
                onWorkoutStateChanged();    // the drawer's map has no refresh timer
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
        // Turning GPS back on restarts listening, as long as the permission is still granted.
        if (LocationManager.GPS_PROVIDER.equals(s)) enableMyLocationIfPermitted();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public synchronized void disableMyLocation() {
        // Returns early when not listening, so repeated calls do nothing.
        if (!locationListening) return;
        locationListening = false;

        try {
            // A RuntimeException here is only logged; locationListening is already false, so a
            // later enable starts over.
            locationManager.removeUpdates(this);
        } catch (RuntimeException e) {
            Log.w("app-LMVF", "disableMyLocation " + e);
        }

    }

    @Override
    public void onPause() {
        // Saved before listening stops; the stored coordinates are what getInitialPosition falls
        // back to next time.
        preferences.putBoolean("autoCenter", autoCenter);
        disableMyLocation();
        if (lastLocation != null) {
            preferences.putDouble("lastLocationLat", lastLocation.getLatitude());
            preferences.putDouble("lastLocationLng", lastLocation.getLongitude());
        }
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    public final void enableMyLocation() {
        // Removes any earlier registration first so the fragment is not registered twice.
        disableMyLocation();

        boolean locationListenerWorks = false;
        // getProviders(true) lists only enabled providers, so with GPS switched off nothing is
        // requested until onProviderEnabled reports GPS.
        List<String> locationProviders = locationManager.getProviders(true);
        for (String locationProvider : locationProviders) {
            if (LocationManager.GPS_PROVIDER.equals(locationProvider)) {
                locationListenerWorks = true;
                break;
            }
        }

        // Reset before the request so a failed request leaves it false, and onLocationChanged then
        // accepts every fix.
        locationUpdatesActive = false;
        if (locationListenerWorks) {
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, this);  // every 0 second and 0 meters
                locationUpdatesActive = true;
            } catch (Exception e) {
                Log.e("app-LMVF", "lM.rLU failed e=" + e + " c=" + e.getClass().getName());
                MyWorkoutsApp.instance.reportError(e);
            }
        }

        // Follows whether GPS was among the enabled providers, so the next disableMyLocation calls
        // removeUpdates in that case.
        locationListening = locationListenerWorks;
    }

    public synchronized void enableMyLocationIfPermitted() {
        // Returns early while detached, since the permission check needs the activity.
        if (getActivity() == null) return;
        if (hasLocationPermission()) enableMyLocation(); // location permission needed
    }

    public final void updateCenterButton() {
        // Does nothing while the fragment has no view.
        if (getView() != null) {
            View btnCenter = getView().findViewById(R.id.btn_center);
            if (autoCenter) {
                btnCenter.setVisibility(View.GONE); // nur bei Bedarf einblenden!
            } else {
                btnCenter.setVisibility(View.VISIBLE);
                btnCenter.setOnClickListener((View v) -> {
                    autoCenter = true;
                    btnCenter.setVisibility(View.GONE);
                });
            }
        }
    }

    public final boolean hasLocationPermission() {
        FragmentActivity activity = getActivity();
        return activity != null && EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

}
