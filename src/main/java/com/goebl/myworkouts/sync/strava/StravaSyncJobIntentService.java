package com.goebl.myworkouts.sync.strava;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.TrafficStats;
import android.util.Log;

import app.log.AppLog;
import app.log.Level;
import app.ant.plugin.PluginResult;
import app.workout.support.NotificationChannelKind;
import app.upload.strava.StravaDeauthorizer;
import app.upload.strava.StravaUploader;

import i.h.d.e;
import i.h.d.h_2;
import i.h.d.i_2;
import i.h.d.n_2;
import i.v.v;

import org.myworkouts.R;

/**
 * Runs a Strava upload or deauthorization. Every run ends with a notification, whether it
 * succeeded or failed.
 */
public class StravaSyncJobIntentService extends e
{

    @Override
    public void d(final Intent intent) {

        String msg = "StravaSync " + intent.getExtras();
        String TAG = "jdoe-StravaSync";

        PluginResult result = null;
        String jobType = intent.getStringExtra("PARAM_JOB_TYPE");
        String accessToken = intent.getStringExtra("PARAM_ACCESS_TOKEN");

        try {

            // Tags this thread's network traffic for TrafficStats. The finally block clears it
            // even when the job throws.
            TrafficStats.setThreadStatsTag(0xF00D);
            // A null job type throws NullPointerException here, which ends as the failure
            // notification.
            switch (jobType) {

                case "JOB_UPLOAD_WORKOUT":
                    long workoutId = intent.getLongExtra("PARAM_WORKOUT_ID", 0);
                    result = StravaUploader.upload(this, accessToken, workoutId);
                    break;

                case "JOB_DEAUTHORIZE":
                    result = StravaDeauthorizer.deauthorize(this, accessToken);
                    break;

                default:
                    Log.e(TAG, "unknown jobType " + jobType);
                    // An unknown job type leaves result null, so the generic failure text is
                    // shown.
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "StravaSync failed with e=" + e, e);
            result = null;
        } finally {
            TrafficStats.clearThreadStatsTag();
        }

        // Exceptions, unknown job types and null results all fall back to this generic failure
        // message.
        if (result == null) {
            result = new PluginResult();
            result.name = getString(R.string.platform_sync_request_failed, "Strava");
            result.description = getString(R.string.app_name);
        }

        // show result to user
        // notification id from the lower 16 bits of the current time
        int notificationId = (int) System.currentTimeMillis() & 0xffff;
        // The request code is kept apart from the notification id. For example, id 16,960 gives
        // request 16,961.
        int reqId = notificationId + 1;
        PendingIntent destination = (result.intent != null)
                  ? PendingIntent.getActivity(this, reqId, result.intent, 0)
                  : null;
        // Successes go to the MISC channel and failures to IMPORTANT.
        NotificationChannelKind channelKind = result.success ? NotificationChannelKind.MISC : NotificationChannelKind.IMPORTANT;
        String channelId = v.C(this, channelKind);
        // Failures are always logged. Successes are logged only when the channel check passes.
        if (!result.success || v.F0(channelKind)) {
            AppLog.log(Level.WARN, result.name);
        }
        i_2 builder = new i_2(this, channelId);
        builder.y.icon = R.drawable.ic_logo_outline;
        builder.d(result.description);
        builder.c(result.name);
        builder.f = destination;
        h_2 style = new h_2();
        style.b(result.name);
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
