/*
 * Runs as a background job that walks every stored workout, rebuilds missing or outdated derived
 * data (statistics, corrected duration, biometric data, ext ID, heart-rate intervals) and writes
 * back only the workouts that changed, while posting a progress notification. Intent extras choose
 * an optional start delay and which steps run. Workout IDs are read first and the cursor closed,
 * then each workout is loaded, patched and updated through the DAO, with one workout's failure
 * logged and skipped. At the end the run is logged and the notification either shows the count or
 * is removed. recalcWorkoutStep is static, so it can also fill or upgrade a single workout's bio
 * data on its own.
 */
package com.goebl.myworkouts.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import app.export.CalculatedStats;
import app.export.TrackData;
import app.ride.muddle.OptimizerConfig;
import app.device.ObjectIds;
import app.log.EventLog;
import app.data.BioCalculator;
import app.data.BioData;
import app.data.HistogramData;
import app.data.Timeline;
import app.data.Workout;
import app.data.WorkoutData;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.data.WorkoutSummary;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.workout.support.NotificationChannelKind;

import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

/**
 * Recalculates and updates the statistics data for all workout sessions.
 *
 * Also, assign extIDs and interval values to workouts.
 */
public class RecalcWorkoutsIntentService extends JobIntentService {

    private static final String TAG = "acme-RWIS";

    /**
     * Derived from the construction time cut to an int; the same ID is reused for every progress
     * update and the final message, so they replace one another.
     */
    public final int notificationId = (int)System.currentTimeMillis();
    public NotificationManagerCompat notificationManager;
    public NotificationCompat.Builder progressNotification;
    public long recalcStartMillis;

    /**
     * These three flags are reset from the intent at the start of each job.
     */
    public boolean updateDuration;
    public boolean correctDuration;
    public boolean updateDistance;

    @Override
    public void onHandleWork(Intent intent) {
        NotificationChannelKind notificationChannelKind = NotificationChannelKind.MISC;

        Handler handler = new Handler(getMainLooper());

        // Milliseconds to wait before starting; the default 0 starts at once.
        long delay = intent.getLongExtra("delay", 0);

        // Inverted extras: statistics are rebuilt unless PARAM_OIMD is true, and timestamps are
        // bumped unless PARAM_DMFS is true.
        updateDistance = !intent.getBooleanExtra("PARAM_OIMD", false);
        updateDuration = !intent.getBooleanExtra("PARAM_DMFS", false);
        correctDuration = intent.getBooleanExtra("PARAM_CORRECT_DURATION", false);

        // If the delay sleep is interrupted, the job ends before any notification or database
        // work.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Log.w(TAG, "sleep interrupted");
                return;
            }
        }

        v.checkNotificationKind(notificationChannelKind);
        notificationManager = NotificationManagerCompat.from(this);

        final String channelId = v.notificationChannelId(this, notificationChannelKind);
        progressNotification = new NotificationCompat.Builder(this, channelId);
        progressNotification.setSmallIcon(R.drawable.ic_logo_outline);
        progressNotification.setContentTitle(getString(R.string.notification_workouts_recalculating));
        // Ongoing during the run; this is cleared and auto-cancel set when the completion message
        // is posted.
        progressNotification.setOngoing(true);
        progressNotification.setWhen(System.currentTimeMillis());

        v.initMachineId();

        recalcStartMillis = System.currentTimeMillis();
        // Current heart-rate interval values, given to every workout that has none yet.
        int[] intervals = MyWorkoutsApp.instance.getWorkoutLevels().getHrTilValues();

        // iterate over all workouts
        ContentResolver contentResolver = getContentResolver();
        // Only column 0 (_id) is read from this projection.
        Cursor cursorWorkouts = contentResolver.query(
                WorkoutProvider.Workouts.contentUri, new String[] { "_id", "ext_id", "note" }, null, null, null);

        // With a null cursor nothing is done and no notification is posted.
        if (cursorWorkouts != null) {
            List<Long> workoutIds = new ArrayList<>();
            int i = 0;
            int progress = -1;
            int numRecalculated = 0;

            // All IDs are collected and the cursor closed before any row is updated, so no cursor
            // stays open during the writes.
            while (cursorWorkouts.moveToNext()) {
                workoutIds.add(cursorWorkouts.getLong(0));
            }
            cursorWorkouts.close();

            WorkoutPrefs prefs = MyWorkoutsApp.instance.createSettings();
            // One calculator is built for the whole run and used for workouts that have no bio
            // data.
            BioCalculator biometrics = BioCalculator.fromSession(prefs, MyWorkoutsApp.instance.getWorkoutLevels());

            WorkoutDao dao = new WorkoutDao(getContentResolver());

            for (long _id : workoutIds) {
                i++;

                // Percent of workouts handled, rounded; with 3 workouts this gives 33, 67, 100.
                // Because progress starts at -1, the first workout always posts, and later posts
                // happen only when the percent rises, so 1000 workouts cause about 100 posts
                // instead of 1000.
                int newProgress = Math.round(i * 100f / workoutIds.size());
                if (newProgress > progress) {
                    progress = newProgress;
                    progressNotification.setProgress(100, progress, false);
                    progressNotification.setContentText(newProgress + "%");
                    notificationManager.notify(notificationId, progressNotification.build());
                }

                // Any exception for one workout, including a null result from findById, is caught
                // below and the loop continues.
                try {
                    Workout workout = dao.findById(_id, true);
                    int changes = 0;
                    boolean durationCorrected = false;

                    if (workout.hasSamples()) {
                        // Stats are rebuilt when updateDistance is set, or always if the workout
                        // already has stats.
                        if (updateDistance || workout.data.hasMeta()) {
                            long start = System.currentTimeMillis();

                            // recalculates the statistics from a copy of the raw samples
                            CalculatedStats stats = new CalculatedStats();
                            // The copy is filtered so the raw samples stay untouched; the filtered
                            // copy and new stats replace the stored ones.
                            TrackData copy = workout.data.rawSamples.copy();
                            {
                                OptimizerConfig optimizerConfig = new OptimizerConfig();
                                // The optimizer is switched on or off by what applyPressure
                                // returns for this copy.
                                optimizerConfig.enabled = workout.applyPressure(copy);
                                stats.calculate(copy, optimizerConfig, true);
                                workout.data.meta = stats;
                                workout.data.filteredSamples = copy;
                            }
                            changes++;
                        }

                        // Without a stats rebuild, a workout with no stored location still counts
                        // as changed, so it is written back.
                        if (!updateDistance && !dao.hasLocation(_id)) {
                            changes++;
                        }
                    }

                    // Needs data with at least one sample.
                    if (correctDuration && workout.data != null && workout.data.sampleCount() > 0) {
                        WorkoutData data = workout.data;
                        Timeline samples = data.samples;
                        long durationFromSamples;
                        // With no segments, the first-to-last span is taken as 0.
                        if (samples.segments.size() == 0) {
                            durationFromSamples = 0;
                        } else {
                            durationFromSamples = samples.endTime() - samples.getStartTime();
                        }
                        long completeDuration = data.samples.totalDuration();

                        // Only a stored duration equal to the first-to-last span is replaced.
                        // Example: a span of 3600000 ms, a total of 3000000 ms and a stored
                        // duration of 3600000 give a new duration of 3000000. A stored duration
                        // that differs from the span is left as is.
                        if (completeDuration != durationFromSamples && workout.duration == durationFromSamples) {
                            // replace the first-to-last span with the total duration of the samples
                            workout.duration = completeDuration;
                            changes++;
                            durationFromSamples = (durationFromSamples - completeDuration) / 1000;
                            // This flag forces the bio step below to run.
                            durationCorrected = true;
                        }
                    }

                    // Bio work runs only for ratings above 40, and only if extra data or bio is
                    // missing, the duration was just corrected, or the bio version is below 3.
                    if (workout.rating > 40 && (!workout.hasExtraData() || workout.bio == null || durationCorrected || workout.bio.version < 3)) {
                        HistogramData histogram = (workout.data != null ? workout.data.heartRateSeries : null);

                        if (workout.bio == null) {
                            workout.bio = biometrics.toBioData(workout.rating, workout.duration, histogram);
                            changes++;
                        } else {
                            // recalcWorkoutStep changes only bio below version 3, so a version-3
                            // bio reached here through a duration correction adds no change.
                            if (recalcWorkoutStep(workout, prefs)) {
                                changes++;
                            }
                        }
                    }
                    // An empty ext ID gets a newly generated one.
                    if (v.isEmpty(workout.extId)) {
                        workout.extId = ObjectIds.nextId();
                        changes++;
                    }
                    if (workout.intervals == null) {
                        workout.intervals = intervals;
                        changes++;
                    }

                    // Only changed workouts are written and counted.
                    if (changes > 0) {
                        workout.dataChanged = true;
                        // When timestamps are bumped, lastSynced is reset to 0 along with setting
                        // lastUpdated.
                        if (updateDuration) {
                            workout.lastUpdated = System.currentTimeMillis();
                            workout.lastSynced = 0;
                        }

                        dao.update(workout);
                        numRecalculated++;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "recalc failed for _id=" + _id + " e=" + e, e);
                }
            }

            long duration = (System.currentTimeMillis() - recalcStartMillis) / 1000;

            // Event log entry with the number of workouts updated.
            EventLog.DEFAULT.log(EventLog.Level.INFO, getString(R.string.notification_workouts_recalculating) + ": " +
                    getString(R.string.notification_msg_recalc_complete, numRecalculated));

            // Pause before the final notification; an interrupt is only logged and the finish
            // still runs.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.w(TAG, "sleep IE");
            }
            // With updates, the notification becomes a dismissible completion message with the
            // progress bar removed; with none, it is cancelled.
            if (numRecalculated > 0) {
                progressNotification.setContentText(getString(R.string.notification_msg_recalc_complete, numRecalculated));
                progressNotification.setOngoing(false);
                progressNotification.setAutoCancel(true);
                progressNotification.setProgress(0, 0, false);
                notificationManager.notify(notificationId, progressNotification.build());
            } else {
                notificationManager.cancel(notificationId);
            }
        }
    }

    /**
     * Returns true only if it changed workout.bio. With no bio, a new one is built from current
     * settings. Below version 3, only afterburn is recomputed, from the user data stored in the
     * bio itself. Version 3 or higher is left unchanged.
     */
    public static boolean recalcWorkoutStep(Workout workout, WorkoutSummary prefs) {
        HistogramData histogram = (workout.data != null ? workout.data.heartRateSeries : null);

        if (workout.bio == null) {
            BioCalculator biometrics = BioCalculator.fromSession(prefs, MyWorkoutsApp.instance.getWorkoutLevels());
            workout.bio = biometrics.toBioData(workout.rating, workout.duration, histogram);
            return true;
        } else if (workout.bio.version < 3) {
            // A missing or non-positive range is filled from the current levels and stays in the
            // stored bio.
            if (workout.bio.rangeStart <= 0 || workout.bio.rangeEnd <= 0) {
                WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
                workout.bio.rangeStart = levels.hrMin;
                workout.bio.rangeEnd = levels.hrMax;
            }
            // Built from the stored bio values rather than current settings; only net mode comes
            // from prefs.
            BioCalculator oldCalculator = new BioCalculator();
            oldCalculator.rangeStart = workout.bio.rangeStart;
            oldCalculator.rangeEnd = workout.bio.rangeEnd;
            oldCalculator.netMode = prefs.isBioNetCalories();
            oldCalculator.male = workout.bio.male;
            oldCalculator.ageYears = workout.bio.age;
            oldCalculator.weight = workout.bio.weight;
            oldCalculator.height = workout.bio.height;
            BioCalculator.clampInputs(oldCalculator);
            // vo2max is set after clampInputs, then the metabolism is computed from these inputs.
            oldCalculator.vo2max = workout.bio.vo2max;
            BioCalculator.computeMetabolism(oldCalculator);
            BioData alt = oldCalculator.toBioData(workout.rating, workout.duration, histogram);
            // Only afterburn is taken from the new result; setting version 3 keeps later runs from
            // repeating this.
            workout.bio.version = 3;
            workout.bio.afterburn = alt.afterburn;
            return true;
        }
        return false;
    }
}
