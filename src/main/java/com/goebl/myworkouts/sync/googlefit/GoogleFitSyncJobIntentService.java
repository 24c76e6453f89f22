/*
 * Uploads one workout to Google Fit in the background and tells the user when that fails. Callers
 * fill an intent with putUploadExtras and enqueue it. onHandleWork reads the job type and workout
 * id, starts the upload, and attaches listeners to the returned task. An exception, a null task
 * and a failed task each reach reportError with a non-null exception, which logs a warning and
 * posts an error notification. Success calls reportError(null), which posts nothing.
 */
package com.goebl.myworkouts.sync.googlefit;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.log.EventLog;
import app.workout.support.NotificationChannelKind;
import app.upload.googlefit.GoogleFitUploader;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import i.v.v;

import org.myworkouts.R;

public class GoogleFitSyncJobIntentService extends JobIntentService
{

    /**
     * Writes the two extras onHandleWork reads. The job type must equal the switch case exactly,
     * or the job is logged as unknown and dropped without a notification.
     */
    public static void putUploadExtras(Intent intent, long workoutId) {
        intent.putExtra("PARAM_JOB_TYPE", "JOB_UPLOAD_WORKOUT");
        intent.putExtra("PARAM_WORKOUT_ID", workoutId);
    }

    @Override
    public void onHandleWork(final Intent intent) {
        Task task = null;

        // The loop body runs once. Its return statements end the whole method, so the code after
        // the loop runs only when the upload call returned, with a task or with null.
        do {

            String msg = "Sync " + intent.getExtras();
            String TAG = "jdoe-GooFitSync";

            String jobType = intent.getStringExtra("PARAM_JOB_TYPE");

            try {

                // A null job type makes the string switch throw NullPointerException, which the
                // catch reports. The catch then returns, so the null task check does not report again.
                switch (jobType) {

                    case "JOB_UPLOAD_WORKOUT":
                        // A missing id extra gives workout id 0, which is passed to the uploader
                        // as is.
                        long workoutId = intent.getLongExtra("PARAM_WORKOUT_ID", 0);
                        task = GoogleFitUploader.upload(this, workoutId);
                        break;

                    default:
                        Log.e(TAG, "unknown jobType " + jobType);
                        return;
                }

            } catch (Exception e) {
                Log.e(TAG, "failed with e=" + e, e);
                reportError(e);
                return;
            }

        } while (false);

        // The task is null when the upload returned null.
        if (task == null) {
            reportError(new IllegalStateException("task=0"));
        }
        else {

            // The listeners fire only after the task completes, which can be after onHandleWork
            // has returned. reportError(null) on success has no effect, since reportError acts
            // only on a non-null exception.
            task.addOnSuccessListener((OnSuccessListener<Void>) unused -> {
                reportError(null);
            });

            task.addOnFailureListener(e -> {
                reportError(e);
            });

        }

    }

    /**
     * Posts a Google Fit failure notification for a non-null exception and does nothing for null.
     * The exception message goes only to the event log. The notification shows the app name as
     * title and a generic sync-failed text.
     */
    public final void reportError(Exception ex) {

        EventLog.Level level = EventLog.Level.WARN;

        if (ex != null) {

            String name = getString(R.string.platform_sync_request_failed, "Google Fit");
            String desc = getString(R.string.app_name);

            EventLog.DEFAULT.log(level, "Google Fit reported an error: " + ex.getMessage());

            // notification id from the lower 16 bits of the current time
            int notificationId = (int) System.currentTimeMillis() & 0xffff;

            // Errors always use the IMPORTANT channel. The cast applies before the mask, so the id
            // above stays in 0..65535. For example, a time whose low 16 bits are 0x5678 gives id
            // 22136, and failures 65536 ms apart reuse an id, so the later notification replaces
            // the earlier one.
            NotificationChannelKind channelKind = NotificationChannelKind.IMPORTANT;
            // When v.areNotificationsOff(channelKind) is true, the failure text also goes to the
            // event log. The notification is still built and posted either way.
            if (v.areNotificationsOff(channelKind)) {
                EventLog.DEFAULT.log(level, name);
            }
            String channelId = v.notificationChannelId(this, channelKind);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.ic_logo_outline);
            builder.setContentTitle(desc);
            builder.setContentText(name);
            builder.setContentIntent(null);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(name);
            builder.setStyle(style);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setCategory(NotificationCompat.CATEGORY_ERROR);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setColor(getResources().getColor(R.color.colorAccent));
            Notification notification = builder.build();
            NotificationManagerCompat.from(this).notify(notificationId, notification);

        }

    }

}
