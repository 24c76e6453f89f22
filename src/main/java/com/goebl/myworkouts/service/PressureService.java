/*
 * Samples the barometric pressure sensor and, while the workout stopwatch runs, feeds readings
 * into the session's pressure history. onStartCommand calls startSampling, which registers the
 * listener at normal delay or logs a warning when the device has no pressure sensor. stopSampling
 * and onDestroy unregister it. Each accepted event overwrites the history's current sample under
 * locks and appends the value converted to the shared reference scale.
 */
package com.goebl.myworkouts.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.data.PressureSample;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.WorkoutRecorder;
import app.log.EventLog;

import org.myworkouts.R;

public class PressureService extends Service {
    public Handler handler; // always main thread
    public SensorManager sensorManager;
    /**
     * Set on every start, even when no sensor is found.
     */
    public long registerTime = 0;
    public boolean destroyed;
    /**
     * Time of the last event that passed the running check.
     */
    public long lastSampleTime = 0L;

    public void restartSampling() {
        stopSampling();
        startSampling();
    }

    public final void startSampling() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        registerTime = System.currentTimeMillis();
        // With no sensor the warning is logged on each start and the service keeps running without
        // samples.
        if (sensor == null) {
            EventLog.DEFAULT.log(EventLog.Level.WARN, getString(R.string.pressure_sensor_not_found));
        } else {
            sensorManager.registerListener(pressureListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public final void stopSampling() {
        sensorManager.unregisterListener(pressureListener);
    }

    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PressureService getService() {
            return PressureService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(); // default is the UI thread
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(pressureListener);
        // Set after unregistering so that events already delivered are dropped.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSampling();
        // START_STICKY lets the system recreate the service, and onStartCommand then registers the
        // sensor again.
        return START_STICKY;
    }

    public final SensorEventListener pressureListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // ignored
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (destroyed) return;
            if (WorkoutRecorder.instance.state != Stopwatch.State.RUNNING) return;

            long timestamp = System.currentTimeMillis();
            // For TYPE_PRESSURE, values[0] is the pressure in hPa.
            PressureSample sample = new PressureSample(event.values[0], timestamp);

            WorkoutRecorder rr = WorkoutRecorder.instance;
            SessionSensors sr = rr.session;
            if (sr != null) {
                // The state is read again here; the sink is updated regardless, but a value is
                // only appended while the state is still RUNNING.
                boolean running = (rr.state == Stopwatch.State.RUNNING);
                SampleHistory history = sr.sensorModules.get(SensorType2.PRESSURE);
                if (history != null) {
                    PressureSample current = (PressureSample) history.sink;
                    synchronized (sample) {
                        // The lock on the sink keeps value and timestamp together for any code
                        // that synchronizes on the same sample.
                        synchronized (current) {
                            current.value = sample.value;
                            current.timestamp = sample.getTimestamp();
                        }
                    }
                    if (running) {
                        // The history stores the pressure on the shared reference scale.
                        history.addValue(PressureSample.reference.toShort(current.value));
                    }
                }
            }

            lastSampleTime = timestamp;
        }
    };

}
