/*
 * Runs a Strava upload or deauthorization job in the background and reports the outcome as a
 * notification. onHandleWork reads the job type, access token and workout id from the intent
 * extras and calls the matching uploader. An unknown job type, a null job type and an exception
 * each leave no result, which becomes a generic failure text. Successful results go to the MISC
 * channel and others to IMPORTANT.
 */
package com.goebl.myworkouts.sync.strava;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.TrafficStats;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.log.EventLog;
import app.ant.plugin.PluginResult;
import app.workout.support.NotificationChannelKind;
import app.upload.strava.StravaDeauthorizer;
import app.upload.strava.StravaUploader;

import i.v.v;

import org.myworkouts.R;

public class StravaSyncJobIntentService extends JobIntentService
{

    @Override
    public void onHandleWork(final Intent intent) {

        String msg = "StravaSync " + intent.getExtras();
        String TAG = "jdoe-StravaSync";

        PluginResult result = null;
        String jobType = intent.getStringExtra("PARAM_JOB_TYPE");
        String accessToken = intent.getStringExtra("PARAM_ACCESS_TOKEN");

        try {

            // Tags this worker thread's socket traffic for network statistics. The finally block
            // clears the tag, so later work on the same thread is not counted under it.
            TrafficStats.setThreadStatsTag(0xF00D);
            switch (jobType) {

                case "JOB_UPLOAD_WORKOUT":
                    // A missing id extra gives workout id 0.
                    long workoutId = intent.getLongExtra("PARAM_WORKOUT_ID", 0);
                    result = StravaUploader.upload(this, accessToken, workoutId);
                    break;

                case "JOB_DEAUTHORIZE":
                    result = StravaDeauthorizer.deauthorize(this, accessToken);
                    break;

                default:
                    Log.e(TAG, "unknown jobType " + jobType);
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "StravaSync failed with e=" + e, e);
            result = null;
        } finally {
            TrafficStats.clearThreadStatsTag();
        }

        // This is the fallback text when no result came back. Its success and intent fields keep
        // whatever a new PluginResult holds.
        if (result == null) {
            result = new PluginResult();
            result.name = getString(R.string.platform_sync_request_failed, "Strava");
            result.description = getString(R.string.app_name);
        }

        // show result to user
        // notification id from the lower 16 bits of the current time
        int notificationId = (int) System.currentTimeMillis() & 0xffff;
        // The pending intent's request code is the id plus one, so id 22136 gives 22137.
        int reqId = notificationId + 1;
        PendingIntent destination = (result.intent != null)
                  ? PendingIntent.getActivity(this, reqId, result.intent, 0)
                  : null;
        NotificationChannelKind channelKind = result.success ? NotificationChannelKind.MISC : NotificationChannelKind.IMPORTANT;
        String channelId = v.notificationChannelId(this, channelKind);
        // Unsuccessful results always reach the event log. Successful ones do too when
        // v.areNotificationsOff(channelKind) is true, so the outcome is recorded even without a
        // visible notification.
        if (!result.success || v.areNotificationsOff(channelKind)) {
            EventLog.DEFAULT.log(EventLog.Level.WARN, result.name);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_logo_outline);
        builder.setContentTitle(result.description);
        builder.setContentText(result.name);
        builder.setContentIntent(destination);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(result.name);
        builder.setStyle(style);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setCategory("progress");
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setColor(getResources().getColor(R.color.colorAccent));
        Notification notification = builder.build();
        NotificationManagerCompat.from(this).notify(notificationId, notification);

    }

}
