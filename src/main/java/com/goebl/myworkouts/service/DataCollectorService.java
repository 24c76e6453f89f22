/*
 * Keeps workout recording running as a foreground service. onStartCommand shows the recording
 * notification, then uses a main-thread handler to start the sensor services after 100 ms and take
 * a partial wake lock after 6 s. startSensorServices binds and starts each companion service that
 * the settings (and, for GPS, location permission) allow, and sets a bound flag for each so that
 * onDestroy unbinds and stops those services. Each ServiceConnection puts its service instance
 * into a field that the watchdog thread reads every 15 s. The watchdog pushes fresh settings to
 * the services, restarts stalled GPS, acceleration or pressure sampling, and saves a backup of the
 * recording once a minute.
 */
package com.goebl.myworkouts.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import app.workout.support.BackupSaveTask;
import app.workout.support.NotificationChannelKind;
import app.data.WorkoutPrefs;
import app.data.Workout;
import app.data.WorkoutJson;
import app.log.EventLog;
import app.device.DeviceInfo;
import app.device.ObjectIds;
import app.export.TrackPoint;

import pub.devrel.easypermissions.EasyPermissions;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.MainActivity;
import com.goebl.myworkouts.bluetooth.BleService;

import androidx.core.app.NotificationCompat;
import i.v.v;

import org.myworkouts.R;

public class DataCollectorService extends Service {

    public class DataCollectorBinder extends Binder {
    }

    public final IBinder binder = new DataCollectorBinder();

    /**
     * Created on the main looper in onCreate; startup steps and the watchdog's channel restarts
     * are posted through it so they run on the main thread.
     */
    public Handler handler;

    /**
     * Only read in onDestroy, which stops the simulation service when this is true.
     */
    public boolean sensorSimulationRunning;

    /**
     * Set as soon as bindService is called, before onServiceConnected runs, so zalreToService can
     * still be null while this flag is true.
     */
    public boolean zalreToBound;
    public ZalreToPluginService zalreToService;
    /**
     * On connect it loads the current settings and restarts the channels with true; the watchdog
     * later calls restartChannels with false. On disconnect it drops the reference and logs an
     * info event.
     */
    public final ServiceConnection zalreToConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WorkoutPrefs settingsInfo = getSettings(DataCollectorService.this);
            zalreToService = ((ZalreToPluginService.LocalBinder) service).getService();
            zalreToService.restartChannels(settingsInfo, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            zalreToService = null;
            EventLog.DEFAULT.log(EventLog.Level.INFO, getString(R.string.ant_service_disconnected));
        }
    };

    public boolean bleBound;
    public BleService bleService;
    /**
     * The connect callback applies the current settings; the watchdog reapplies fresh settings on
     * every pass.
     */
    public final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WorkoutPrefs settingsInfo = getSettings(DataCollectorService.this);
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.applySettings(settingsInfo);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bleService = null;
        }
    };

    public boolean pressureBound;
    public PressureService pressureService;
    public final ServiceConnection pressureConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            pressureService = ((PressureService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            pressureService = null;
        }
    };

    public boolean gpsBound;
    public GpsTrackingService gpsService;
    public final ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            gpsService = ((GpsTrackingService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            gpsService = null;
        }
    };

    public boolean accelerationBound;
    public AccelerationService accelerationService;
    public final ServiceConnection accelerationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            accelerationService = ((AccelerationService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            accelerationService = null;
        }
    };

    public PowerManager.WakeLock wakeLock;
    /**
     * Volatile because the watchdog thread reads it. Set first in onDestroy, so delayed startup
     * tasks and the watchdog loop return early once teardown has begun.
     */
    public volatile boolean destroyed;
    public DataCollectorWatchdog watchdog;

    /**
     * The service argument is not used; each call builds a new settings object from the
     * application instance, so callers see the current preferences.
     */
    public static WorkoutPrefs getSettings(DataCollectorService service) {
        return MyWorkoutsApp.instance.createSettings();
    }

    // <editor-fold defaultstate="expanded" desc=" Lifecycle ">

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannelKind channelKind = NotificationChannelKind.RECORDING;
        // Casting the millisecond clock to int keeps its low 32 bits, and that value is used as
        // the PendingIntent request code.
        int requestCode = (int) System.currentTimeMillis();
        Intent showIntent = new Intent(this, MainActivity.class);
        showIntent.setAction("showRWTF");
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP brings back an existing MainActivity instead of stacking a new one.
        showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        v.checkNotificationKind(channelKind);
        String channelId = v.notificationChannelId(this, channelKind);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_logo_outline);
        builder.setContentTitle(getString(R.string.notification_recording_title));
        builder.setContentText(getString(R.string.notification_recording_msg));
        long now = System.currentTimeMillis();
        builder.setWhen(now);
        builder.setContentIntent(contentIntent);
        // Zero turns off the default sound, vibration and lights for this notification.
        builder.setDefaults(0);
        // The service enters the foreground before any sensor work starts, using notification id
        // 1.
        startForeground(1, builder.build());
        // start the other services in a separate step
        long tNanos = System.nanoTime();
        // Both tasks check destroyed before doing anything, so a stop that arrives within the
        // delay leaves them as no-ops.
        handler.postDelayed(this::startSensorServices, 100);
        handler.postDelayed(this::acquireWakeLock, 6000);
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;

        // Setting stopRequested and then interrupting wakes the thread from its 15 s sleep, so it
        // exits at its next flag check.
        if (watchdog != null) {
            watchdog.stopRequested = true;
            watchdog.interrupt();
            watchdog = null;
        }

        if (wakeLock != null) {
            // WakeLock.release throws a RuntimeException when the lock is no longer held, for
            // example after its 8-hour timeout has expired, so that failure is only logged.
            try {
                wakeLock.release();
            } catch (Exception ex) {
                Log.w("fitlog-DCS", "wakeLock.release failed", ex);
            }
        }

        // Each companion service was both bound and started, so it is unbound and then stopped;
        // clearing the flag keeps a second teardown from unbinding again.
        if (zalreToBound) {
            unbindService(zalreToConnection);
            stopService(new Intent(this, ZalreToPluginService.class));
            zalreToBound = false;
        }

        if (bleBound) {
            unbindService(bleConnection);
            stopService(new Intent(this, BleService.class));
            bleBound = false;
        }

        if (sensorSimulationRunning) {
            stopService(new Intent(this, SensorSimulationService.class));
            sensorSimulationRunning = false;
        }

        if (gpsBound) {
            unbindService(gpsConnection);
            stopService(new Intent(this, GpsTrackingService.class));
            gpsBound = false;
        }

        if (accelerationBound) {
            unbindService(accelerationConnection);
            stopService(new Intent(this, AccelerationService.class));
            accelerationBound = false;
        }

        if (pressureBound) {
            unbindService(pressureConnection);
            stopService(new Intent(this, PressureService.class));
            pressureBound = false;
        }

        // true also removes the recording notification.
        stopForeground(true);
    }

    @SuppressLint("ObsoleteSdkInt")
    public final void startSensorServices() {
        if (destroyed)
            return;

        v.initMachineId();
        // One settings snapshot drives every start decision below.
        WorkoutPrefs settingsInfo = MyWorkoutsApp.instance.createSettings();

        // Bound only when the device check passes and at least one sensor is enabled in the
        // settings.
        if (!destroyed && v.hasAntRadioService(this) && settingsInfo.hasAnySensorEnabled()) {
            Intent intent = new Intent(this, ZalreToPluginService.class);
            // BIND_AUTO_CREATE creates the service for the binding; startService keeps it running
            // apart from the binding until onDestroy calls stopService.
            bindService(intent, zalreToConnection, BIND_AUTO_CREATE);
            startService(intent);
            zalreToBound = true;
        }

        if (!destroyed && settingsInfo.hasBleSensorEnabled()) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, bleConnection, BIND_AUTO_CREATE);
            startService(intent);
            bleBound = true;
        }

        // Stays true only when GPS is enabled and all location permissions are held; otherwise a
        // warning is logged and GPS is not started.
        boolean grantedGPS = false;
        if (settingsInfo.gpsEnabled) {
            grantedGPS = true;
            if (!EasyPermissions.hasPermissions(this, DeviceInfo.getLocationPermissions())) {
                String msg = "GPS permission not granted -> Tracking won't work.";
                Log.w("fitlog-DCS", msg);
                EventLog.DEFAULT.log(EventLog.Level.WARN, msg);
                grantedGPS = false;
            }
        }

        if (!destroyed && grantedGPS) {
            Intent intent = new Intent(this, GpsTrackingService.class);
            bindService(intent, gpsConnection, BIND_AUTO_CREATE);
            startService(intent);
            gpsBound = true;

            // The acceleration service starts only together with GPS, and only when the device has
            // an accelerometer.
            boolean accelerometerPresent = AccelerationService.getAccelerationSensor(this) != null;
            if (accelerometerPresent) {
                intent = new Intent(this, AccelerationService.class);
                bindService(intent, accelerationConnection, BIND_AUTO_CREATE);
                startService(intent);
                accelerationBound = true;
            }
        }

        if (!destroyed && settingsInfo.pressureEnabled) {
            Intent intent = new Intent(this, PressureService.class);
            bindService(intent, pressureConnection, BIND_AUTO_CREATE);
            startService(intent);
            pressureBound = true;
        }

        // The null check keeps a repeated onStartCommand from starting a second watchdog.
        if (!destroyed && watchdog == null) {
            watchdog = new DataCollectorWatchdog();
            watchdog.start();
        }
    }

    public final void acquireWakeLock() {
        // A lock that is still held is kept. A lock that has timed out is replaced by a new one.
        if (destroyed || (wakeLock != null && wakeLock.isHeld()))
            return;
        try {
            PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);
            if (pMgr != null) {
                // Huawei devices on Android 6 get a special wake lock tag
                String tag = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && "Huawei".equals(Build.MANUFACTURER)
                        ? "LocationManagerService" : "fitlog:DCS";
                wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                // 8 × 3600 × 1000 = 28,800,000 ms, so the lock releases itself after 8 hours even
                // if onDestroy never runs.
                wakeLock.acquire(8 * 3600 * 1000L /*8 hours*/);
            }
        } catch (Exception ex) {
            Log.w("fitlog-DCS", "unable to acquire wakeLock; e=" + ex.getClass().getName() + " " + ex.getMessage());
            // A missing wake lock does not stop recording; it is only reported in logcat and in
            // the event log.
            EventLog.DEFAULT.log(EventLog.Level.INFO, getString(R.string.warning_wake_lock_not_acquired));
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Watchdog ">

    public class DataCollectorWatchdog extends Thread {
        /**
         * Volatile because the main thread sets it in onDestroy while this thread polls it.
         */
        public volatile boolean stopRequested;
        /**
         * Zero means no backup time has been scheduled yet. The first pass only sets the time to
         * 60 s ahead.
         */
        public long nextCheckTime;

        public DataCollectorWatchdog() {
            super("DCS-Watchdog");
            // As a daemon thread, it does not keep the process alive on its own.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException ex) {
                    // woken up early, the stop flag is checked below
                }
                if (stopRequested || destroyed)
                    break;

                // refresh settings
                WorkoutPrefs settigs = getSettings(DataCollectorService.this);

                if (!destroyed && bleBound) {
                    // The field is copied to a local because the connection callback on the main
                    // thread can set it to null at any time.
                    BleService ble = bleService;
                    if (ble != null) {
                        ble.applySettings(settigs);
                    }
                }

                if (!destroyed && zalreToBound && zalreToService != null) {
                    handler.post(() -> zalreToService.restartChannels(settigs, false));
                }

                if (!destroyed && gpsBound) {
                    GpsTrackingService gps = gpsService;

                    if (gps != null && !gps.destroyed) {
                        long now = System.currentTimeMillis();
                        // Each check waits for a 30 s grace period after GPS start, so a slow
                        // first fix does not trigger a restart.
                        if (now >= gps.startTime + 30000L) {
                            // restart GPS if we last got a location for more than 4 update intervals ago
                            TrackPoint lastLocation = gps.lastLocation;
                            // For example, with an updateInterval of 1000 and a last fix 4500 ms
                            // old, 4500 > 4000 and GPS is restarted.
                            boolean restart = lastLocation != null && now - lastLocation.timestamp > gps.updateInterval * 4L;
                            // if we never got a location, restart GPS too
                            if (gps.lastLocation == null && !gps.gpsFixed)
                                restart = true;
                            // restart GPS if it seems to be active, but doesn't deliver new location fixes
                            if (restart) {
                                String msg = "GPS service not active [WD] -> restarting";
                                Log.w("fitlog-GPS", msg);
                                EventLog.DEFAULT.log(EventLog.Level.WARN, msg);
                                // The restart runs on the GPS service's own handler, not on this
                                // thread.
                                gps.handler.post(() -> gps.restartTracking());
                            }
                        }
                    }
                }

                if (!destroyed && accelerationBound) {
                    AccelerationService acceleration = accelerationService;

                    // A restart needs all of these: the service is not stopped, 30 s have passed
                    // since it started, and it is not sensing.
                    if (acceleration != null && !acceleration.stopped && System.currentTimeMillis() >= acceleration.startTime + 30000L && !acceleration.sensing) {
                        String msg = "acceleration service not active [WD] -> restarting";
                        EventLog.DEFAULT.log(EventLog.Level.INFO, msg);
                        acceleration.handler.post(() -> {
                            acceleration.restartSensor();
                        });
                    }
                }

                if (!destroyed && pressureBound) {
                    PressureService pressure = pressureService;

                    if (pressure != null && !pressure.destroyed) {
                        long now = System.currentTimeMillis();
                        if (now >= pressure.registerTime + 30000L) {
                            // restart if pressure sampling seems to be active, but doesn't deliver data
                            boolean restart = now > pressure.lastSampleTime + 30000L;
                            if (restart) {
                                String msg = "Pressure sensor not delivering data [WD] -> restarting";
                                Log.w("fitlog-PrS", msg);
                                EventLog.DEFAULT.log(EventLog.Level.WARN, msg);
                                pressure.handler.post(() -> pressure.restartSampling());
                            }
                        }
                    }
                }

                long tNow = System.currentTimeMillis();
                if (nextCheckTime == 0) {
                    nextCheckTime = tNow + 60 * 1000L;
                } else if (!destroyed && tNow >= nextCheckTime) {
                    // Builds a workout from the current recording with a new id; null means there
                    // is nothing to save.
                    Workout workout = WorkoutJson.workoutFromRecording(ObjectIds.nextId());
                    if (workout != null) {
                        // Runs on AsyncTask's shared thread pool, so the save does not block this
                        // loop or wait behind other serial tasks.
                        new BackupSaveTask(workout, DataCollectorService.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // The next backup time is set 60 s ahead whether or not a workout was saved.
                    nextCheckTime = tNow + 60 * 1000L;
                }
            }
        }
    }
    // </editor-fold>
}
