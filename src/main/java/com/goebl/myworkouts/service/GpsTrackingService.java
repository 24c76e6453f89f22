/*
 * Records GPS positions into the active workout session's track while the workout stopwatch runs,
 * and keeps a fix flag and a used-satellite count. The service is started or bound through
 * LocalBinder, and onStartCommand calls startUpdates. startUpdates checks permissions, reads the
 * sample interval from preferences, and registers the location listener on the main looper. It
 * also registers the status listener, but only once. The location listener appends points to the
 * session track and remembers the newest one in lastLocation. The status listener judges the fix
 * from that point's age and writes the satellite count into WorkoutRecorder.instance.index; both
 * listeners stop acting once destroyed is set.
 */
package com.goebl.myworkouts.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.log.EventLog;

import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.core.content.ContextCompat;

public class GpsTrackingService extends Service {
    /**
     * Set in onCreate; startUpdates, stopUpdates and onDestroy all dereference it, so they can
     * only run after onCreate.
     */
    public LocationManager locationManager = null;
    /**
     * Interval in milliseconds handed to requestLocationUpdates; the status listener also uses
     * three times this value as the window in which the last point still counts as a fix.
     */
    public long updateInterval;
    public long startTime = 0;
    /**
     * Newest recorded point; it is only set while recording runs and is cleared in onDestroy, and
     * while it is null satellite-status events skip the fix check.
     */
    public TrackPoint lastLocation = null;
    public boolean gpsFixed = false;
    public Handler handler; // always main thread
    public boolean destroyed;

    /**
     * Keeps repeated startUpdates calls from adding the status listener more than once;
     * stopUpdates does not remove it, so status events keep arriving between restarts.
     */
    public boolean statusListenerAdded = false;

    /**
     * Re-reads the interval preference by re-registering; if a permission check fails in
     * startUpdates, updates stay stopped.
     */
    public void restartTracking() {
        stopUpdates();
        startUpdates();
    }

    public final void stopUpdates() {
        locationManager.removeUpdates(locationListener);
        // Cleared because no further points will arrive to keep the fix confirmed.
        gpsFixed = false;
    }

    public final void startUpdates() {
        // Returning here leaves no listener registered and nothing retries, so tracking starts
        // only on a later startUpdates call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("mwk-GPS", "no GPS permission");
            return;
        }

        // From API 29 on, background location permission is required as well; without it nothing
        // is registered.
        if (Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w("mwk-GPS", "no GPS background permission");
                return;
            }
        }

        // update the GpsUpdates interval based on what the user says, capped at 99999999 ms
        WorkoutPrefs settings = MyWorkoutsApp.instance.createSettings();
        // Example: gpsEnabled with 1000 gives 1000 ms, 200000000 gives 99999999, and gpsEnabled
        // false still requests updates, just every 99999999 ms.
        updateInterval = settings.gpsEnabled ? Math.min(99999999L, settings.gpsSampleInterval) : 99999999L;
        startTime = System.currentTimeMillis();
        // A minimum distance of 0 delivers every update regardless of movement, and the main
        // looper puts callbacks on the UI thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, locationListener, Looper.getMainLooper());

        if (!statusListenerAdded) {
            locationManager.addGpsStatusListener(gpsStatusListener);
            statusListenerAdded = true;
        }
    }

    public final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives in-process clients direct access to this instance and its public fields.
     */
    public class LocalBinder extends Binder {
        public GpsTrackingService getService() {
            return GpsTrackingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The no-argument Handler binds to the calling thread's looper, which for onCreate is the
        // main thread.
        handler = new Handler(); // default is the UI thread
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        gpsFixed = false;
        lastLocation = null;
        if (statusListenerAdded && locationManager != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
        // Set so that callbacks already queued on the main looper return immediately after
        // teardown.
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startUpdates();
        // START_STICKY lets the system recreate the service after it is killed; the intent is not
        // read, so a null intent on restart is harmless here.
        return START_STICKY;
    }

    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null || destroyed) return;
            // Returning before lastLocation is set means that, while paused, satellite-status
            // events see an ageing point and drop the fix after three intervals.
            if (WorkoutRecorder.instance.state != Stopwatch.State.RUNNING) return;

            // Wall-clock time rather than location.getTime(), so it compares directly with the
            // System.currentTimeMillis values used in the status listener.
            long timestamp = System.currentTimeMillis();
            TrackPoint point;
            if (location.hasAltitude()) {
                point = new TrackPoint(timestamp, location.getLatitude(), location.getLongitude(), location
                        .getAltitude());
            } else {
                point = new TrackPoint(timestamp, location.getLatitude(), location.getLongitude());
            }

            if (location.hasAccuracy()) {
                // The accuracy radius in metres is stored in the point's distance field.
                point.distance = location.getAccuracy();
            }

            SessionSensors sr = WorkoutRecorder.instance.session;
            // Sessions whose track was replaced get no new points, but lastLocation below is still
            // updated.
            if (sr != null && !sr.trackReplaced) {
                TrackData track = sr.track;
                // Locks the track so that code synchronizing on the same track sees the new
                // segment and point together.
                synchronized (track) {
                    // start a new segment if none is open
                    if (track.currentSegment == null) {
                        Segment segment = track.currentSegment = new Segment();
                        track.segments.add(segment);
                    }
                    track.currentSegment.points.add(point);
                }
            }

            lastLocation = point;
        }
    };

    public final GpsStatusListener gpsStatusListener = new GpsStatusListener();

    /**
     * Tracks whether a GPS fix is held and how many satellites are used in the fix.
     */
    public class GpsStatusListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {
            if (destroyed) return;

            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    EventLog.DEFAULT.log(EventLog.Level.INFO, "GPS started");
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    // The satellite count is reset to 0 when the GPS engine stops.
                    WorkoutRecorder.instance.index = 0;
                    EventLog.DEFAULT.log(EventLog.Level.INFO, "GPS stopped");
                    break;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFixed = true;
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Example: with an interval of 1000 ms, a point 2500 ms old keeps the fix
                    // (2500 < 3000), while one 3500 ms old marks it lost.
                    if (lastLocation != null) {
                        long now = System.currentTimeMillis();
                        if (now - lastLocation.timestamp < 3 * updateInterval) {
                            if (!gpsFixed) {
                                gpsFixed = true;
                                EventLog.DEFAULT.log(EventLog.Level.INFO, "GPS Fix acquired");
                            }
                        } else {
                            if (gpsFixed) {
                                gpsFixed = false;
                                EventLog.DEFAULT.log(EventLog.Level.INFO, "GPS Fix Lost (expired)");
                            }
                        }
                    }

                    int satCount = 0;
                    // Without fine-location permission the count is not read and index keeps its
                    // previous value.
                    if (ContextCompat.checkSelfPermission(GpsTrackingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        GpsStatus status = locationManager.getGpsStatus(null);
                        if (status != null) {
                            Iterable<GpsSatellite> sats = status.getSatellites();
                            for (GpsSatellite sat : sats) {
                                if (sat.usedInFix()) satCount++;
                            }
                            // Counts only satellites used in the fix, e.g. 12 visible with 7 used
                            // gives 7.
                            WorkoutRecorder.instance.index = satCount;
                        }
                    }
                    break;
            }
        }
    }
}
