/*
 * Imports workouts from a gzip-compressed UTF-8 stream given as the intent's data URI, one JSON
 * workout per line. onHandleWork runs on the job's worker thread, reads the stream line by line
 * and passes each line to importLine, which adds to an ImportTally of imported, skipped and failed
 * workouts. importLine parses the workout and skips deleted ones. It recalculates the rest with
 * the settings loaded at job start, gives each a new id, marks it unsynced and inserts it through
 * WorkoutDao. When more than one workout is expected a percentage progress bar is shown, otherwise
 * an indeterminate one. Every notification goes through a main-thread handler, and at the end the
 * progress notification is cancelled and a result notification summarises the tally.
 */
package com.goebl.myworkouts.service;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.data.WorkoutJson;
import app.data.Workout;
import app.data.WorkoutSummary;
import app.device.ObjectIds;
import app.log.EventLog;
import app.provider.WorkoutDao;
import app.util.StringUtils;
import app.workout.support.NotificationChannelKind;

import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import i.v.v;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.myworkouts.R;

public class ImportWorkoutsIntentService extends JobIntentService {
    /**
     * One tally per job; failed counts both lines that failed and a failure of the stream as a
     * whole.
     */
    public static class ImportTally {
        public int ok; // workouts successfully imported
        public int skipped; // deleted workouts (skipped)
        public int failed; // workouts or files failed to import
    }

    /**
     * Taken from the intent extra, -1 when the extra is absent.
     */
    public int estimatedCount;
    public Handler handler;
    /**
     * Loaded once per job and passed to the recalculation of every imported workout.
     */
    public WorkoutSummary settings;

    @Override
    public void onHandleWork(Intent intent) {
        // Every notify and cancel below is posted to this main-looper handler, so they run in the
        // order posted.
        handler = new Handler(getMainLooper());
        Uri uri = intent.getData();
        // Without a URI the job ends with no notification at all.
        if (uri == null) {
            Log.w("mwk-IWIS", "weird - no uri param given");
            return;
        }

        estimatedCount = intent.getIntExtra("estimatedCount", -1);
        settings = MyWorkoutsApp.instance.createSettings();

        // The current time truncated to int; this id is later cancelled, while the result
        // notification uses the fixed id 710, so a newer result replaces an older one.
        int notificationId = (int) System.currentTimeMillis();
        // An estimate of -1, 0 or 1 gives an indeterminate bar and no percentage updates.
        final boolean indeterminate = estimatedCount <= 1;
        final NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        final String notificationChannelId = v.notificationChannelId(this, NotificationChannelKind.MISC);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        builder.setSmallIcon(R.drawable.ic_logo_outline);
        builder.setContentTitle(getString(R.string.special_import_workouts));
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        if (indeterminate) {
            builder.setProgress(100, 0, true);
            final Notification progress = builder.build();
            handler.post(() -> manager.notify(notificationId, progress));
        }

        ImportTally tally = new ImportTally();
        InputStream is = null;
        BufferedReader reader = null;
        WorkoutDao dao = new WorkoutDao(getContentResolver());
        try {
            // Only rising percentages are posted, so at most one update per percent point; the
            // determinate notification first appears once 1% is reached.
            int lastPercent = 0;
            is = v.openInputStream(this, uri);
            // A stream that is not gzip throws here; the catch below counts it as one failure.
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                importLine(line, dao, tally);

                // update the user
                if (!indeterminate) {
                    // Example: estimatedCount 250 and 3 lines processed gives round(1.2) = 1%; an
                    // estimate below the real count lets this go past 100.
                    int p = Math.round((tally.ok + tally.failed + tally.skipped) * 100.0f / estimatedCount);
                    if (p > lastPercent) {
                        builder.setProgress(100, p, false);
                        builder.setContentText(p + "%");
                        final Notification progress = builder.build();
                        handler.post(() -> manager.notify(notificationId, progress));
                        lastPercent = p;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("mwk-IWIS", "unable to read uri " + uri + "; e=" + e);
            ++tally.failed;
        } finally {
            try {
                // The reader is closed first and the raw stream again afterwards; errors from
                // either are swallowed so both close attempts run.
                if (reader != null) reader.close();
            } catch (Exception ex) {
                // ignore
            }
            try {
                if (is != null) is.close();
            } catch (Exception ex) {
                // ignore
            }
        }

        // cancel progress notification
        handler.post(() -> cancelNotification(manager, notificationId));

        // show result notification
        if (tally.ok > 0) {
           if (tally.skipped == 0) {
                showResultNotification(getString(R.string.toast_imported_all_N_workouts, tally.ok));
           }
           else {
               showResultNotification(getString(R.string.toast_imported_N_workouts_skipped_M, tally.ok, tally.skipped));
           }
        }
        else {
            showResultNotification(getString(R.string.toast_import_failed));
        }
    }

    public static void cancelNotification(NotificationManagerCompat manager, int notificationId) {
        manager.cancel(notificationId);
    }

    /**
     * The notify is posted to the handler, while the event-log entry is written at once on the
     * calling thread.
     */
    public final void showResultNotification(String msg) {
        v.checkNotificationKind(NotificationChannelKind.IMPORTANT);

        String channelId = v.notificationChannelId(this, NotificationChannelKind.IMPORTANT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_logo_outline);

        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setColor(getResources().getColor(R.color.colorAccent));

        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(msg);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        Notification n = builder.build();
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        handler.post(() -> manager.notify(710, n));
        EventLog.DEFAULT.log(EventLog.Level.INFO, msg);
    }

    public final void importLine(String line, WorkoutDao dao, ImportTally tally) {
        // fast-skip frame tokens and empty lines
        if (line.length() < 10) {
            line = line.trim();
            if ("[".equals(line) || "]".equals(line) || ",".equals(line) || "".equals(line)) {
                return;
            }
        }

        try {
            JSONObject json = new JSONObject(line);
            Workout w = WorkoutJson.workoutFromJson(json, WorkoutJson.WorkoutFormat.EXPORT);
            // Deleted workouts are counted as skipped and never inserted.
            if (w.deleted) {
                ++tally.skipped;
                return;
            }

            // compress the workout's samples where needed
            if (w.hasSamples() && w.data.needsCompression()) {
                v.deriveFilteredTrack(w, true);
            }

            // recalculate
            RecalcWorkoutsIntentService.recalcWorkoutStep(w, settings);

            // assign a new id and mark the workout as not yet synced
            w.extId = ObjectIds.nextId();
            w.lastSynced = 0;
            // A positive exported lastUpdated is kept; zero or negative is replaced by the current
            // time.
            if (w.lastUpdated <= 0) {
                w.lastUpdated = v.lastUpdatedNow();
            }
            // Marked as fully loaded and changed before updateCompression and insert.
            w.loadState = Workout.LoadState.FULL;
            w.dataChanged = true;
            w.updateCompression();

            // A null result from insert counts as neither ok nor failed.
            if (dao.insert(w) != null) {
                ++tally.ok;
            }
        } catch (Exception e) {
            StringUtils.logWarnException("importing line failed ", e, "mwk-IWIS");
            // A failing line counts once and the loop continues with the next line.
            ++tally.failed;
        }
    }
}
