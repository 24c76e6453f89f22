/*
 * Exports all workouts not marked deleted, oldest first, into one gzip-compressed UTF-8 JSON array
 * file named after the current date, while a progress notification tracks the share of rows read.
 * Counts and the output file collect in exportTally. At the end of onHandleWork, exportTally picks
 * one outcome: a toast for no export location, nothing to export, all rows failing or a failed
 * write, or otherwise a notification whose tap opens a share chooser for the file. A file whose
 * write did not complete is deleted. handler and notificationManager are created in onHandleWork,
 * so showToast works only once a job has started.
 */
package com.goebl.myworkouts.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.data.Workout;
import app.data.WorkoutJson;
import app.provider.WorkoutProvider;
import app.workout.support.NotificationChannelKind;

import app.log.EventLog;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import i.v.v;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.myworkouts.R;

public class ExportWorkoutsIntentService extends JobIntentService {

    /**
     * total is -1 when no export file could be obtained, and otherwise the row count; exported
     * counts rows whose JSON was written; file is set only after the whole array and the final
     * progress update were written.
     */
    public static class ExportTally {
        public int total;
        public int exported;
        public File file; // output file
    }

    /**
     * Id of the progress notification, fixed when the service object is created from the low 32
     * bits of the clock; the completion notification uses a separate id.
     */
    public final int notificationId = (int) System.currentTimeMillis();
    public final ExportTally exportTally = new ExportTally();
    public NotificationCompat.Builder progressBuilder;
    public NotificationManagerCompat notificationManager;
    public Handler handler;

    @Override
    public void onHandleWork(Intent intent) {
        // Reset on each job because the tally lives on the service instance.
        exportTally.total = 0;
        exportTally.exported = 0;
        exportTally.file = null;
        final NotificationChannelKind chKind = NotificationChannelKind.IMPORTANT;
        // show system notification
        notificationManager = NotificationManagerCompat.from(this);
        handler = new Handler(this.getMainLooper());

        final String chanId = v.notificationChannelId(this, chKind);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, chanId);

        builder.setSmallIcon(R.drawable.ic_logo_outline);
        builder.setContentTitle(getString(R.string.notification_workouts_export));
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        progressBuilder = builder;

        // A null file is recorded as total -1, which selects the storage-not-ready toast at the
        // end.
        final File file = v.exportFile(this, "AllMyWorkouts-" + v.fileNameDate(new Date()) + "." + "wz");
        if (file == null) {
            exportTally.total = -1;
        }
        else {
            // Only rows with deleted = 0, sorted by exec_date ascending; a null cursor is treated
            // as nothing to export.
            final Cursor cursor = this.getContentResolver().query(WorkoutProvider.Workouts.contentUri, WorkoutProvider.Workouts.fullProjection, "deleted = 0 ", null, "exec_date ASC");
            if (cursor == null) {
                exportTally.total = 0;
            }
            else {
                exportTally.total = cursor.getCount();

                int curPercent;
                int lastPercent = -1;
                Writer writer = null;
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(file);
                    // Closing writer flushes the buffer and finishes the gzip stream, so the file
                    // is complete only after the finally block runs.
                    writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(fos), "UTF-8"));
                    writer.append("[\n");
                    for (int i = 0; cursor.moveToNext(); ) {
                        // The separator goes before each entry after the first successful one, so
                        // skipped rows never leave a leading or doubled comma. Example: rows A
                        // with null JSON, then B and C, give "[", B, ",", C, "]".
                        if (exportTally.exported != 0) {
                            writer.append(",\n");
                        }
                        final Workout w = v.workoutFromRow(cursor, true);
                        final String jsonText = WorkoutJson.workoutToJsonString(w, WorkoutJson.WorkoutFormat.EXPORT);
                        if (jsonText != null) {
                            writer.write(jsonText);
                            writer.append('\n');
                            exportTally.exported++; // increment success counter
                        }
                        // Counts every row read, including skipped ones, so progress reaches 100%
                        // even when some rows fail.
                        i++;

                        // Example: total 3 gives 33, 67 and 100. The check below posts only when
                        // the rounded percent rises, so any number of rows causes at most 101
                        // progress updates.
                        curPercent = Math.round(i * 100f / exportTally.total);
                        if (curPercent > lastPercent) {
                            progressBuilder.setProgress(100, curPercent, false);
                            progressBuilder.setContentText(curPercent + "%");
                            notificationManager.notify(notificationId, progressBuilder.build());
                            lastPercent = curPercent;
                        }
                    }
                    writer.append("]\n");
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Log.w("mwo-EWIS", "sleep IE");
                    }
                    progressBuilder.setContentText(getString(R.string.notification_msg_export_complete));
                    progressBuilder.setOngoing(false);
                    // A max of 0 removes the progress bar from the notification.
                    progressBuilder.setProgress(0, 0, false); //complete
                    notificationManager.notify(notificationId, progressBuilder.build());

                    // Set last, so any exception above leaves it null and the finally block
                    // deletes the partial file.
                    exportTally.file = file;

                } catch (Exception e) {
                    Log.w("mwo-EWIS", "unable to write file " + file + "; e=" + e);
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        cursor.close();
                    } catch (Exception ignored) {
                    }
                    if (exportTally.file == null) {
                        file.getAbsolutePath();
                        boolean delSucceed = file.delete();
                        if (!delSucceed) {
                            Log.w("mwo-EWIS", "deleting file failed");
                        }
                    }
                    else {
                        notificationManager.cancel(notificationId); // remove progress notification
                    }
                }
            }
        }

        // Also reached on the no-file and no-cursor paths, where no progress notification was
        // posted.
        notificationManager.cancel(notificationId); // make sure is removed

        // The checks run in this order, so when every row's JSON was null the all-failed toast
        // appears even though the file was written.
        if (exportTally.total < 0) {
            this.showToast(getString(R.string.export_sdcard_not_ready_msg));
        }
        else if (exportTally.total == 0) {
            this.showToast(getString(R.string.workout_overview_export_nothing_msg));
        }
        else if (exportTally.exported == 0) {
            this.showToast(getString(R.string.workout_overview_export_all_failed_msg));
        }
        else if (exportTally.file == null) {
            this.showToast(getString(R.string.workout_overview_export_save_failed_msg));
        }
        else {
            final String msg;

            if (exportTally.exported == exportTally.total) { // all good
                msg = getString(R.string.workout_overview_export_success_msg, exportTally.exported);
            }
            else {
                msg = getString(R.string.workout_overview_export_warning_msg, exportTally.exported, exportTally.total, 0);
            }

            // Falls in 0..36862 and serves as both the share PendingIntent request code and this
            // notification's id, separate from notificationId.
            int reqCode = (int) (System.currentTimeMillis() % 36863);
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            final Uri fileUri = FileProvider.getUriForFile(this, "org.myworkouts.fileprovider", exportTally.file);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            sendIntent.setType("application/gzip");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Intent shareIntent = Intent.createChooser(sendIntent, this.getString(R.string.share_via));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so the chooser gets this run's file URI.
            final PendingIntent pendingSendIntent = PendingIntent.getActivity(this, reqCode, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final String completeChanId = v.notificationChannelId(this, chKind);
            NotificationCompat.Builder exportCompleteBuilder = new NotificationCompat.Builder(this, completeChanId);
            exportCompleteBuilder.setSmallIcon(R.drawable.ic_icon_file_download);
            exportCompleteBuilder.setCategory(Notification.CATEGORY_PROGRESS);
            exportCompleteBuilder.setPriority(Notification.PRIORITY_DEFAULT);

            exportCompleteBuilder.setContentTitle(this.getString(R.string.notification_workouts_export));
            exportCompleteBuilder.setContentText(msg);
            exportCompleteBuilder.setWhen(System.currentTimeMillis());
            // Stays after a tap, so the file can be shared again.
            exportCompleteBuilder.setAutoCancel(false);
            exportCompleteBuilder.setContentIntent(pendingSendIntent);
            final Notification exportCompleteNotification = exportCompleteBuilder.build();

            notificationManager.notify(reqCode, exportCompleteNotification);

        }
    }

    /**
     * onHandleWork runs on a worker thread, so the toast is posted to the main looper through
     * handler; the message is also written to EventLog at INFO level.
     */
    public final void showToast(final String msg) {
        handler.post(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
        EventLog.DEFAULT.log(EventLog.Level.INFO, msg);
    }
}
