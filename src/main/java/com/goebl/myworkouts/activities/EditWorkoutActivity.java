/*
 * Saves an edited workout passed back by the shared edit fragment. onWorkoutUpdated writes it
 * through the content resolver to the row for the workout's own id. On failure it shows a toast
 * and keeps the screen open; on success it sends analytics, raises the rate-prompt launch count,
 * returns RESULT_OK and closes. The options menu offers help only when its help page exists.
 */
package com.goebl.myworkouts.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.about.AppRateHelper;
import app.base.BaseActivity;
import app.base.EditWorkoutFragment;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import org.myworkouts.R;

/**
 * Activity for editing an existing workout.
 */
public class EditWorkoutActivity extends BaseActivity
		implements EditWorkoutFragment.EditWorkoutCallback {

	public EditWorkoutActivity() {
		// Passing EDIT_WO makes the base activity open the shared editor in edit mode instead of
		// the new-workout mode.
		super(EditWorkoutFragment.Mode.EDIT_WO);
	}

	@Override
	public void navigateUp() {
		finish();
	}

	@Override
	public void onWorkoutUpdated(Workout workout) {
		v.completeCalories(workout);
		ContentResolver cr = getContentResolver();
		ContentValues cv = v.workoutValues(workout);

		boolean result = false;
		// The update targets a single-row URI built from workout.id with no selection, so exactly
		// one changed row means success; 0 (no row with that id) or any other count is treated as
		// failure.
		int rowCount = cr.update(WorkoutDao.workoutUri(workout.id), cv, null, null);
		if (rowCount != 1) {
			// update failed
			result = false;
			Log.w("goebl-DAO", "update failed; rowCount=" + rowCount + " (should be 1)");
		} else {
			result = true;
		}

		// On failure the activity stays open, so the user's unsaved edits remain on screen for
		// another try.
		if (!result) {
			Toast.makeText(this, R.string.toast_save_workout_failed, Toast.LENGTH_LONG).show();
		} else {
			AnalyticsTracker analytics = AnalyticsTracker.getInstance();
			analytics.sendEvent(AnalyticsEvent.WorkoutEdited, "Type:" + workout.type);
			AppRateHelper.incrementLaunchCount(this, 1);

			// The result is set before finish so that a caller that started this screen for a
			// result sees RESULT_OK.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The help item is inflated only if the help page is found, so the menu never offers a
		// page that cannot open.
		if (InfoActivity.htmlExists(this, "help/edit-workout-ZZZ")) {
			getMenuInflater().inflate(R.menu.help, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				navigateUp();
				return true;
			case R.id.action_help:
				{
					startActivity(InfoActivity.newIntent(this, "help/edit-workout-ZZZ"));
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
