/*
 * Simulates a heart-rate sensor. A daemon thread started in onCreate moves a random value between
 * the current hrMin and hrMax, stores it in a shared field and broadcasts an action about every
 * 200–249 ms. The service's own receiver handles that broadcast by passing the latest sample to
 * the workout recorder. onDestroy unregisters the receiver and stops the thread. Binding returns
 * null, and start commands are sticky.
 */
package com.goebl.myworkouts.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.data.PowerReading;
import app.data.WorkoutLevels;
import app.data.WorkoutRecorder;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.Random;

public class SensorSimulationService extends Service {

    /**
     * Action name built from this class's package name.
     */
    public static final String NEW_SENSOR_DATA_ACTION = SensorSimulationService.class.getPackage().getName() + ".NEW_SENSOR_DATA";

    public SimulatorTask simulatorTask;
    public Thread simulatorThread;

    /**
     * Written by the simulator thread and read by the receiver; the receiver passes whatever
     * sample is current when the broadcast arrives, which may be newer than the one that caused
     * it.
     */
    public PowerReading latestSample;

    public final BroadcastReceiver sensorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WorkoutRecorder.instance.onHeartRate(latestSample);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        simulatorTask = new SimulatorTask();
        simulatorThread = new Thread(simulatorTask);
        // Daemon, so this thread does not keep the process alive.
        simulatorThread.setDaemon(true);
        simulatorThread.start();

        registerReceiver(sensorDataReceiver, new IntentFilter(NEW_SENSOR_DATA_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(sensorDataReceiver);

        // The flag ends the loop, and the interrupt wakes the thread from its sleep.
        simulatorTask.stopRequested = true;
        simulatorThread.interrupt();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class SimulatorTask implements Runnable {

        /**
         * Volatile, so the thread sees the flag set in onDestroy.
         */
        public volatile boolean stopRequested;

        @Override
        public void run() {
            Random random = new Random();
            long startTime = System.currentTimeMillis();
            WorkoutLevels workoutLevels = MyWorkoutsApp.instance.getWorkoutLevels();
            // Starts in the middle of the heart-rate range.
            short hr = (short) ((workoutLevels.hrMax + workoutLevels.hrMin) / 2);
            byte hrTarget = 0;
            short timer = 0;
            boolean down = true;

            // The loop ends once stopRequested is seen here.
            while (!stopRequested) {
                long sleepMillis = random.nextInt(50) + 200;

                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    if (Thread.currentThread().isInterrupted() && stopRequested) {
                        return;
                    }
                }

                timer--;
                // When the timer runs out: a new step limit of 1–3, a 50% chance to pick the
                // direction again, and a new timer of 1–20 ticks.
                if (timer <= 0) {
                    hrTarget = (byte) (random.nextInt(3) + 1);

                    if (random.nextBoolean()) {
                        down = random.nextBoolean();
                    }
                    timer = (short) (random.nextInt(20) + 1);
                }

                // About one tick in four changes the value, by 0 to hrTarget. The sign follows
                // down, and a 2-in-10 chance flips it.
                if (random.nextBoolean() && random.nextBoolean()) {
                    int change = random.nextInt(hrTarget + 1);
                    if (!down)
                        change = -change;
                    if (random.nextInt(10) <= 1) {
                        change = -change;
                    }

                    // Clamped to the range; for example, with hrMin 100, hrMax 180 and hr 179, a
                    // change of 3 gives 180.
                    hr = (short) Math.min(workoutLevels.hrMax, Math.max(workoutLevels.hrMin, hr + change));
                }

                long timestamp = System.currentTimeMillis();
                latestSample = new PowerReading(hr, timestamp);

                sendBroadcast(new Intent(NEW_SENSOR_DATA_ACTION));
            }
        }
    }
}
