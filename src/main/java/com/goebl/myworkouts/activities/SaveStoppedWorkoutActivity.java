package com.goebl.myworkouts.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity;
import app.base.EditWorkoutFragment;
import app.data.Workout;
import app.device.ObjectIds;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import org.myworkouts.R;

/**
 * Edit screen for a just-stopped workout. Back, home and setting changes all lead to the discard
 * confirmation.
 */
public class SaveStoppedWorkoutActivity extends BaseActivity
 implements EditWorkoutFragment.EditWorkoutCallback {

	/**
	 * Static, so it holds no activity reference. It runs after the activity has finished, and so
	 * reports failure through the application context.
	 */
	public static class SaveWorkoutTask extends AsyncTask<Workout, Void, Uri> {

		@Override
		public Uri doInBackground(Workout... params) {
			Workout newWO = null;
			Uri newWorkoutUri = null;

			try {
				// Written under the same lock on v.class as in onWorkoutUpdated.
				synchronized (v.class) {
					v.saveStartMillis = System.currentTimeMillis();
				}
				// save locally
				newWO = params[0];
				ContentResolver cr = MyWorkoutsApp.getAppContext().getContentResolver();
				v.completeCalories(newWO);
				v.deriveFilteredTrack(newWO, true);
				// lastUpdated must be positive. Zero or negative values fall back to v.lastUpdatedNow().
				if(newWO.lastUpdated <= 0){
					Log.w("goebl-DAO", "insert: lastUpd not set!");
					newWO.lastUpdated = v.lastUpdatedNow();
				}
				// assign an external id if none is set yet
				if (null == newWO.extId) {
					newWO.extId = ObjectIds.nextId();
				}
				final ContentValues values = v.workoutValues(newWO);
				boolean insertFailed = false;
				try {
					final WorkoutProvider.Workouts cu = null;
					newWorkoutUri = cr.insert(cu.contentUri, values);
				} catch (final Exception e2) {
					Log.w("goebl-DAO", "insert failed; contentResolver: "+e2);
					insertFailed = true;
				}
				// id is set only when the insert did not throw.
				if (!insertFailed) {
					newWO.id = (int)WorkoutDao.idFromUri(newWorkoutUri);
				}

				if (null != newWorkoutUri) {
					v.deleteRecordingBackup(MyWorkoutsApp.getAppContext());
					AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.WorkoutFinished,
						"Type:"+newWO.type, newWO.durationMinutes());
				} else {
					AnalyticsTracker.getInstance().sendException(TAG, "SaveWorkout failed");
				}

				// more increments for longer workouts
				int incrBy = Math.min(5, Math.max(1, newWO.durationMinutes() / 20));
				AppRateHelper.incrementLaunchCount(MyWorkoutsApp.getAppContext(), incrBy);

				return newWorkoutUri;
			} catch (final Exception iox) {
				StringUtils.logErrorException("SaveWorkout e=", iox, TAG, iox);
				MyWorkoutsApp.instance.reportError(iox);
				AnalyticsTracker
					.getInstance().sendException(TAG, "SaveWorkout error "+iox);
			}
			return null;
		}


		@Override
		public void onPostExecute(Uri newWorkoutUri) {
			super.onPostExecute(newWorkoutUri);

			// inform the user if workout not saved
			if (null == newWorkoutUri) {
				Toast.makeText(MyWorkoutsApp.getAppContext(),
					R.string.toast_save_new_workout_failed,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	private static final String TAG = "goebl-SSWA";

	public SaveStoppedWorkoutActivity() {
		super(EditWorkoutFragment.Mode.STOP_WO);
	}


	/**
	 * v.dismissDialog runs for every choice, but only choice 0 discards the workout.
	 */
	public final DialogInterface.OnClickListener discardClickListener =
	(DialogInterface di, int which) -> {
		v.dismissDialog(di, SaveStoppedWorkoutActivity.this);
		if (which == 0) {
			navigateUp();
		}
	};


	@Override
	public void onHomePressed() {
		Log.w(TAG, "show alert discard wo");
		new AlertDialog.Builder(this)
			.setTitle(R.string.alert_text_quit_workout_without_saving)
			.setIcon(R.drawable.ic_warning)
			.setCancelable(true)
			.setSingleChoiceItems(R.array.confirmDiscardWorkoutChoices, -1, discardClickListener)
			.create()
			.show();
	}


	@Override
	public void navigateUp() {
		v.deleteRecordingBackup(this);
		// Same result code as a successful save in onWorkoutUpdated.
		setResult(1603133);
		finish();
	}


	@Override
	public void onWorkoutUpdated(Workout workout) {
		synchronized (v.class) {
			v.saveStartMillis = System.currentTimeMillis();
		}
		// The save runs asynchronously, and the activity finishes without waiting for it.
		new SaveWorkoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workout);
		fragment.saveSettings();
		setResult(1603133);
		finish();
	}


	@Override
	public void onBackPressed() {
		onHomePressed();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (InfoActivity.htmlExists(this, "help/save-stopped-workout")) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.help, menu);
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				onHomePressed();
				return true;
			case R.id.action_help:
				startActivity(InfoActivity.newIntent(this, "help/save-stopped-workout"));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onSettingChanged(boolean requiresSync) {
		onHomePressed();
	}
}
