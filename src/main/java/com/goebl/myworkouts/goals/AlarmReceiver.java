package com.goebl.myworkouts.goals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Starts the {@link AlarmTaskService} that will <b>really</b> do something.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Only hands the intent on; the notification work runs in AlarmTaskService, not in this
	 * receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// let the work be done async (when running in the background)
		JobIntentService.enqueueWork(context, AlarmTaskService.class, 610, intent);
	}
}
