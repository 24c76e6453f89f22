/*
 * Runs as queued background work and posts a notification about progress toward the monthly goal.
 * onHandleWork calls notifyGoalAchieved, which reads the settings, computes statistics over the
 * last 30 days, turns the first trend component into a value through v.goalReach, and shows a
 * low-priority notification that opens MainActivity when that value is not negative. Any exception
 * is only logged.
 */
package com.goebl.myworkouts.goals;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import app.data.WorkoutPrefs;
import app.model.load.TrendTracker;
import app.stats.StatsOverviewTask;
import app.workout.support.NotificationChannelKind;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.MainActivity;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import i.v.v;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.myworkouts.R;

/**
 * Tells the user that the monthly goal was achieved.
 */
public class AlarmTaskService extends JobIntentService {
	@Override
	public void onHandleWork(final Intent intent) {
		// Catching every exception keeps a failed statistics run or notification build from
		// crashing the background work; the error only goes to the log.
		try {
			notifyGoalAchieved();
		}
		catch(Exception e) {
			Log.e("mw-AlarmTS", "failed; e=" + e.getClass() + " msg=" + e.getLocalizedMessage(), e);
		}
	}

	public final void notifyGoalAchieved() {
		final MyWorkoutsApp app = MyWorkoutsApp.instance;
		final WorkoutPrefs workoutPrefs = app.createSettings();

		// only if goal is active
		if(workoutPrefs.goalEnabled && workoutPrefs.goalNotificationEnabled == true) {
			final StatsOverviewTask task = new StatsOverviewTask(this, workoutPrefs, 0);
			// doInBackground is called directly, so the statistics are computed synchronously on
			// this worker thread; the argument is a 30-day span in milliseconds.
			final TrendTracker tracker = task.doInBackground(DateUtils.DAY_IN_MILLIS * 30).summary;
			tracker.recalculate(4);

			final double percentage = v.goalReach(workoutPrefs, tracker.components[0]);
			// A negative result skips the notification; any value of zero or more leads to one.
			if(percentage >= 0.0) {
				// With the pattern "#,###%" DecimalFormat multiplies by 100 and rounds to a whole
				// number, so 0.85 shows as "85%" and 1.234 as "123%"; a formatter of another type
				// keeps its default output.
				final NumberFormat percentageFormatter = NumberFormat.getInstance();
				if(percentageFormatter instanceof DecimalFormat) {
					((DecimalFormat)percentageFormatter).applyPattern("#,###%");
				}
				final String percentageText = percentageFormatter.format(percentage);

				final NotificationChannelKind channelKind = NotificationChannelKind.MISC;
				final Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("srcGoalNtf", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP // put it on top
				);
				// FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent already registered
				// with the same request code; the same number is used as the notification id, so a
				// newer notification replaces an older one instead of stacking.
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, 180928, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				final String msg = getString(R.string.notification_goal_achievement_msg, percentageText);

				v.checkNotificationKind(channelKind);
				final String channelId = v.notificationChannelId(this, channelKind);
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
				builder.setSmallIcon(R.drawable.ic_poll);
				builder.setContentTitle(getString(R.string.notification_goal_achievement_title));
				builder.setContentText(msg);
				final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(msg);
				builder.setStyle(bigTextStyle);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentIntent(pendingIntent);
				builder.setAutoCancel(true); // automatically removed when user taps the notification
				builder.setCategory("reminder");
				builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
				builder.setPriority(NotificationCompat.PRIORITY_LOW);
				builder.setColor(getResources().getColor(R.color.colorAccent));
				final Notification notification = builder.build();
				NotificationManagerCompat.from(this).notify(180928, notification);
			}
		}
	}
}
