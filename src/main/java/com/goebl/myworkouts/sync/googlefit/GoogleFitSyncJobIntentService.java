package com.goebl.myworkouts.sync.googlefit;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import app.log.AppLog;
import app.log.Level;
import app.workout.support.NotificationChannelKind;
import app.upload.googlefit.GoogleFitUploader;

import i.h.d.e;
import i.h.d.h_2;
import i.h.d.i_2;
import i.h.d.n_2;
import i.v.v;

import org.myworkouts.R;

/**
 * Background job that uploads one workout to Google Fit. Only failures produce a notification.
 */
public class GoogleFitSyncJobIntentService extends e
{

    /**
     * The keys and the job type written here must match what this service reads back.
     */
    public static void putUploadExtras(Intent intent, long workoutId) {
        intent.putExtra("PARAM_JOB_TYPE", "JOB_UPLOAD_WORKOUT");
        intent.putExtra("PARAM_WORKOUT_ID", workoutId);
    }

    @Override
    public void d(final Intent intent) {
        b.e.a.a.k.f task = null;

        do {

            String msg = "Sync " + intent.getExtras();
            String TAG = "jdoe-GooFitSync";

            String jobType = intent.getStringExtra("PARAM_JOB_TYPE");

            try {

                // A null job type makes the string switch throw NullPointerException, which the
                // catch reports. The null task check below then reports again.
                switch (jobType) {

                    case "JOB_UPLOAD_WORKOUT":
                        // A missing workout id defaults to 0.
                        long workoutId = intent.getLongExtra("PARAM_WORKOUT_ID", 0);
                        task = GoogleFitUploader.upload(this, workoutId);
                        break;

                    default:
                        Log.e(TAG, "unknown jobType " + jobType);
                        // An unknown job type returns with only a log entry and no notification.
                        return;
                }

            } catch (Exception e) {
                Log.e(TAG, "failed with e=" + e, e);
                reportError(e);
            }

        } while (false);

        // The task is null when the upload threw or returned null.
        if (task == null) {
            reportError(new IllegalStateException("task=0"));
        }
        else {

            // Success passes null, which reportError ignores, so a successful upload shows
            // nothing.
            task.c((b.e.a.a.k.d<Void>) unused -> {
                reportError(null);
            });

            task.b(e -> {
                reportError(e);
            });

        }

    }

    /**
     * A null exception means success and does nothing. Any other value logs a warning and posts a
     * failure notification.
     */
    public final void reportError(Exception ex) {

        Level level = Level.WARN;

        if (ex != null) {

            String name = getString(R.string.platform_sync_request_failed, "Google Fit");
            String desc = getString(R.string.app_name);

            AppLog.log(level, "Google Fit reported an error: " + ex.getMessage());

            // notification id from the lower 16 bits of the current time
            int notificationId = (int) System.currentTimeMillis() & 0xffff;

            NotificationChannelKind channelKind = NotificationChannelKind.IMPORTANT;
            if (v.c(channelKind)) {
                AppLog.log(level, name);
            }
            String channelId = v.C(this, channelKind);
            i_2 builder = new i_2(this, channelId);
            builder.y.icon = R.drawable.ic_logo_outline;
            builder.d(desc);
            builder.c(name);
            builder.f = null;
            h_2 style = new h_2();
            style.b(name);
            builder.g(style);
            builder.y.when = System.currentTimeMillis();
            builder.e(16, true);
            builder.p = "progress";
            builder.s = 0;
            builder.g = -1;
            builder.r = getResources().getColor(R.color.colorAccent);
            Notification notification = builder.a();
            new n_2(this).b(notificationId, notification);

        }

    }

}
