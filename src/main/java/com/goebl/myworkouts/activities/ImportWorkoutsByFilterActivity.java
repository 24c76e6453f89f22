/*
 * Imports workouts from the file URI in the launching intent by running a FilterImportTask on the
 * thread-pool executor. intentConsumed is saved and restored under "STATE_INTENT_CONSUMED"; when
 * it is set, a recreated activity skips both analytics and import. A missing URI shows a failure
 * message and lowers the rate-prompt launch count by 2 instead of raising it by 1.
 */
package com.goebl.myworkouts.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.base.FilterImportTask;
import app.base.ImportAllActivity;
import app.workout.support.AnalyticsEvent;

import org.myworkouts.R;

public class ImportWorkoutsByFilterActivity extends ImportAllActivity {
	public boolean intentConsumed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before the check below so a configuration change sees the saved value.
		if (savedInstanceState != null) {
			intentConsumed = savedInstanceState.getBoolean("STATE_INTENT_CONSUMED", false);
		}

		if (intentConsumed)
			return;

		AnalyticsTracker analytics = AnalyticsTracker.getInstance();
		analytics.sendEvent(AnalyticsEvent.ImportAllByFilter);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			String debugInfo = "intent: " + intent + ", uri: " + uri + ", lastPathSegment: " + uri.getLastPathSegment();
			// The task is kept in the inherited importTask field, so the base activity can reach
			// it.
			importTask = new FilterImportTask(this, this, true, uri);
			// The URI goes both to the constructor and as the execute parameter; the thread pool
			// avoids queuing behind other AsyncTasks.
			importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{uri});
			AppRateHelper.incrementLaunchCount(this, 1);

		} else {
			Log.w("goebl-ImpByFA", "import not possible; intent: " + intent);
			messageView.setText(R.string.message_import_all_failed);
			AppRateHelper.incrementLaunchCount(this, -2);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_INTENT_CONSUMED", intentConsumed);
	}
}
