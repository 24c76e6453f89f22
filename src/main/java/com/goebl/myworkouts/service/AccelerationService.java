/*
 * Feeds linear-acceleration readings from the Android sensor framework into the current workout's
 * sample history, but only while the workout recorder is RUNNING. Registering the listener happens
 * in startSensor, which each start command calls, and unregistering happens in onDestroy or
 * stopSensor; bound clients reach the instance through LocalBinder. Each accepted event is copied
 * into the LINEAR_ACC history's sink, reduced to the length of the vector, converted by
 * PercentSample.PERCENT_RANGE and appended. The flags stopped and sensing are shared between the
 * lifecycle methods and the listener.
 */
package com.goebl.myworkouts.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.data.PercentSample;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.WorkoutRecorder;
import app.log.EventLog;

public class AccelerationService extends Service {

    public SensorManager sensorManager;
    public long startTime = 0;
    /**
     * Set only in onDestroy; once true, the listener drops every further event.
     */
    public boolean stopped;

    public Handler handler;
    /**
     * Becomes true on the first event that passes the listener's checks, and false again whenever
     * the listener is unregistered.
     */
    public boolean sensing = false;

    public final IBinder binder = new LocalBinder();

    /**
     * Returns null when the system has no SensorManager or no linear-acceleration sensor, so
     * callers can check availability without starting the service.
     */
    public static Sensor getAccelerationSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    public void restartSensor() {
        // Unregisters and then registers again, which also resets startTime.
        stopSensor();
        startSensor();
    }

    public final void stopSensor() {
        // Relies on sensorManager having been set in onCreate or startSensor.
        sensorManager.unregisterListener(listener);
        sensing = false;
    }

    public final void startSensor() {
        // startTime is reset even when no sensor is found below.
        startTime = System.currentTimeMillis();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = getAccelerationSensor(this);
        // Without a sensor the service keeps running but never records; the warning goes to both
        // the Android log and the app's EventLog.
        if (sensorManager == null||sensor == null) {
            Log.w("goebl-AccS", "No acceleration sensor found");
            EventLog.DEFAULT.log(EventLog.Level.WARN, "No acceleration sensor found");
            return;
        }

        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command registers the listener again; START_STICKY asks the system to
        // recreate the service after it is killed.
        startSensor();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(listener);
        sensing = false;
        stopped=true;
        super.onDestroy();
    }

    public final SensorEventListener listener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            WorkoutRecorder stopwatch = WorkoutRecorder.instance;
            // Events are dropped unless the service is alive, the recorder is RUNNING and the
            // event carries at least three axis values.
            if (event == null || stopped || stopwatch.state != Stopwatch.State.RUNNING
                || event.values == null || event.values.length < 3) {
                return;
            }

            sensing = true;

            long now = System.currentTimeMillis();
            PercentSample sample = new PercentSample(event.values[0], event.values[1], event.values[2], now);

            SessionSensors session = stopwatch.session;
            // A running recorder without a session, or a session without a LINEAR_ACC history,
            // discards the sample.
            if (session == null) {
                return;
            }
            final boolean running = stopwatch.state == Stopwatch.State.RUNNING;
            SampleHistory sampleHistory = session.sensorModules.get(SensorType2.LINEAR_ACC);
            if (sampleHistory == null) {
                return;
            }
            // The history's sink object is overwritten in place with the newest axis values; no
            // new object is stored.
            PercentSample sink = (PercentSample) sampleHistory.sink;
            synchronized (sample) {
                sink.copyFrom(sample);
            }
            if(running) {
                // length of the acceleration vector, computed once per sample
                if (sink.cachedPercent == null) {
                    float x = sink.low;
                    float y = sink.mid;
                    float z = sink.high;
                    // Example: x = 3, y = 4, z = 12 gives sqrt(144 + 16 + 9) = 13.
                    sink.cachedPercent = (float) Math.sqrt(z * z + (y * y + x * x));
                }
                // The length is mapped to a short through PERCENT_RANGE before it is appended to
                // the history.
                short percent = PercentSample.PERCENT_RANGE.toShort(sink.cachedPercent);
                sampleHistory.addValue(percent);
            }
        }
    };

    public class LocalBinder extends Binder {
        /**
         * Lets clients bound in the same process call the service's methods directly.
         */
        public AccelerationService getService() {
            return AccelerationService.this;
        }
    }
}
