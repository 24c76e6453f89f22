/*
 * Saves a newly entered workout. onWorkoutUpdated fills in a missing update time and external id,
 * inserts the row through the content resolver and reads the new id from the returned URI. On
 * success it keeps the fragment workout's type and level as defaults for the next new workout, in
 * the fragment's settings and the app preferences. It then closes the screen and sends analytics
 * and a launch count; on failure it shows a toast and stays open.
 */
package com.goebl.myworkouts.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity;
import app.base.EditWorkoutFragment;
import app.data.Workout;
import app.data.WorkoutPrefs;
import app.device.ObjectIds;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import org.myworkouts.R;

public class LogNewWorkoutActivity extends BaseActivity
		implements EditWorkoutFragment.EditWorkoutCallback {

	public LogNewWorkoutActivity() {
		// NEW_WO makes the base activity open the shared editor in new-workout mode.
		super(EditWorkoutFragment.Mode.NEW_WO);
	}

	@Override
	public void navigateUp() {
		finish();
	}

	@Override
	public void onWorkoutUpdated(Workout workout) {
		v.completeCalories(workout);
		Uri uri = null;
		boolean insertFailed = false;
		ContentResolver cr = getContentResolver();
		// A zero or negative timestamp counts as unset: a warning is logged and the current time
		// is used.
		if (workout.lastUpdated <= 0) {
			Log.w("goebl-DAO", "insert: lastUpd not set!");
			workout.lastUpdated = v.lastUpdatedNow();
		}
		// An existing extId is kept; only a null one gets a new id.
		if (workout.extId == null)
			workout.extId = ObjectIds.nextId();

		ContentValues cv = v.workoutValues(workout);

		// An exception from insert is caught so the toast below reports it instead of a crash; uri
		// stays null in that case.
		try {
			uri = cr.insert(WorkoutProvider.Workouts.contentUri, cv);

		} catch (Exception e) {
			Log.w("goebl-DAO", "insert failed; contentResolver: " + e);
			insertFailed = true;
		}
		if (!insertFailed) {
			// The new row id is read from the returned URI and cast to int.
			workout.id = (int)WorkoutDao.idFromUri(uri);
		}

		// A null uri means the save failed, whether insert threw or returned null.
		if (uri == null) {
			Toast.makeText(this, R.string.toast_save_new_workout_failed, Toast.LENGTH_LONG).show();
		} else {
			// remember values for next new workout:
			WorkoutPrefs settings = fragment.settings;
			// The defaults are taken from fragment.workout, not from the workout argument.
			settings.lastWoLevel = fragment.workout.level;
			settings.lastWoType = fragment.workout.type;

			SharedPreferences appPrefs = MyWorkoutsApp.instance.getAppPreferences();
			// apply writes asynchronously; the level is stored as a string.
			appPrefs.edit()
				.putString("lastWoType", settings.lastWoType)
				.putString("lastWoLevel", String.valueOf(settings.lastWoLevel))
				.apply();

			// finish only schedules the close, so the analytics and launch-count steps below still
			// run.
			finish();

			AnalyticsTracker analytics = AnalyticsTracker.getInstance();
			analytics.sendEvent(AnalyticsEvent.WorkoutLoggedNew, "Type:" + workout.type);
			AppRateHelper.incrementLaunchCount(this, 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The help item appears only when this help page exists.
		if (InfoActivity.htmlExists(this, "help/log-new-workout")) {
			getMenuInflater().inflate(R.menu.help, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_help:
				{
					startActivity(InfoActivity.newIntent(this, "help/log-new-workout"));
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSettingChanged(boolean finish) {
		if (finish)	navigateUp();
		else finish();
	}

}
