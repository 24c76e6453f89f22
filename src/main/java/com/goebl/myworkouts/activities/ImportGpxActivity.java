/*
 * Imports one GPX track as a workout. The file URI comes from the launching intent or, when there
 * is none, from a file chosen in the system picker. A GpxImportTask parses the file on the
 * thread-pool executor behind a cancellable progress dialog. On success a WorkoutSaveMapFragment
 * holding the workout is added to the screen. intentConsumed, kept in the saved state, stops a
 * recreated activity from opening the picker again. onStop cancels an import that is still running
 * and onStart runs it again.
 */
package com.goebl.myworkouts.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.data.Workout;
import app.device.DeviceInfo;
import app.export.GpxParser;
import app.mapsforge.ElevationChartFragment;
import app.mapsforge.WorkoutSaveMapFragment;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.about.InfoActivity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import i.v.v;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.myworkouts.R;

public class ImportGpxActivity extends AppCompatActivity {

	private static final String STATE_INTENT_CONSUMED = "STATE_INTENT_CONSUMED";

	/**
	 * Lets onActivityResult recognise the picker's result.
	 */
	private static final int REQUEST_CODE_IMPORT_GPX_WITH_PICKER = 1512;

	public TextView messageView;

	/**
	 * Set once the launch has been handled; it is saved with the instance state and checked in
	 * onCreate.
	 */
	public boolean intentConsumed;

	/**
	 * The latest import task; onStop checks its status to decide whether it must be cancelled.
	 */
	public ImportGpxActivity.GpxImportTask importTask;

	/** The file of the latest import, and whether onStop cancelled it, so that onStart runs it again. */
	public Uri importUri;
	public boolean importStopped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_import_gpx);
		messageView = (TextView)findViewById(R.id.tvMessage);

		setSupportActionBar((Toolbar)findViewById(R.id.my_toolbar));

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		String debugInfo = "intent: " + intent;
		v.initMachineId();

		Uri uri = intent.getData();
		if(uri == null) {
			messageView.setText(R.string.import_gpx_file_description);
		}

		// The flag is restored before the check below, so that a recreated activity sees the
		// earlier value.
		if (savedInstanceState != null) {
			intentConsumed = savedInstanceState.getBoolean(STATE_INTENT_CONSUMED, false);
		}

		// Returning early also skips the analytics event, so a recreate does not count the import
		// twice.
		if (intentConsumed)
			return;

		AnalyticsTracker analytics = AnalyticsTracker.getInstance();
		analytics.sendEvent(AnalyticsEvent.ImportGpx);

		if (uri != null) {
			importGpx(uri);
		} else {
			// Set before the picker opens, so a recreate while the picker is showing does not open
			// a second one.
			intentConsumed = true;
			DeviceInfo.openFilePicker(this, "*/*", REQUEST_CODE_IMPORT_GPX_WITH_PICKER);
		}
	}

	public final void importGpx(Uri uri) {
		// Remembered so that onStart can import the same file again after onStop cancelled the
		// task.
		importUri = uri;
		messageView.setText(R.string.message_importing_gpx);
		// The anonymous subclass adds the UI outcome; AsyncTask calls onPostExecute on the main
		// thread with the value returned by doInBackground.
		importTask = new GpxImportTask(this, true) {
			@Override
			public void onPostExecute(Workout workout) {
				if (progressDialog != null) {
					v.dismissDialog(progressDialog, activityRef.get());
				}

				// No fragment transaction is attempted once the activity is finishing or
				// destroyed.
				if (DeviceInfo.isActivityDead(ImportGpxActivity.this))
					return;

				// For a URI from the intent, the flag is set only here, so a recreate before the
				// task finishes starts the import again.
				intentConsumed = true;

				// Null covers a parse exception, a task that stopped before it began and a dead
				// activity; a workout without samples is treated as failed too.
				if (workout == null || !workout.hasSamples()) {
					((TextView)findViewById(R.id.tvMessage)).setText(R.string.message_import_gpx_failed);
					return;
				}

				ElevationChartFragment mapFragment = new WorkoutSaveMapFragment();
				// The workout is handed over through the fragment's field before the transaction
				// commits.
				mapFragment.workoutData = workout;

				getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_main, mapFragment, null)
					.commit();
			}
		};
		// The thread-pool executor lets this task run without waiting behind other AsyncTasks on
		// the default serial executor.
		importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (InfoActivity.htmlExists(this, "help/import-gpx-ZZZ")) {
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
					startActivity(InfoActivity.newIntent(this, "help/import-gpx-ZZZ"));
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_INTENT_CONSUMED, intentConsumed);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// forward results to all fragments
		FragmentManager mgr = getSupportFragmentManager();
		List<Fragment> fragments = mgr.getFragments();
		// Each non-null fragment gets every result, whatever its request code, before the activity
		// handles its own.
		for (Fragment frag : fragments) {
			if(frag != null) frag.onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
			case REQUEST_CODE_IMPORT_GPX_WITH_PICKER: {
				// Any result other than OK, such as a cancelled pick, closes the activity because
				// there is nothing to import.
				if(resultCode != RESULT_OK) {
					// cancelled; go back
					finish();
					break;
				}

				// try to import file
				Uri uri = data.getData();
				if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
					Log.w("goebl-IGpxA", "show alert gpx");
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.alert_title_warning).setMessage(R.string.message_try_another_file_manager_for_file_picking);
					adb.setPositiveButton(android.R.string.ok, (dialog1, which) -> {v.dismissDialog(dialog1, this); finish();});
					adb.show();
					break;
				}

				importGpx(uri);
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs again only when onStop cancelled a running import; the flag is cleared first so
		// each stop causes at most one restart.
		if (importStopped) {
			importStopped = false;
			importGpx(importUri);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no map fragment
		// is added; its dialog goes, and onStart imports the file again. An import that the user
		// cancelled in the dialog stays cancelled.
		if (importTask != null && importTask.getStatus() != AsyncTask.Status.FINISHED && !importTask.isCancelled()) {
			importTask.cancel(true);
			v.dismissDialog(importTask.progressDialog, this);
			importStopped = true;
		}

	}

	/**
	 * Parses a GPX file from a URI into a Workout in the background. It holds the activity only
	 * through a weak reference, so a pending task does not keep a closed activity in memory.
	 */
	public static class GpxImportTask extends AsyncTask<Uri, Void, Workout> {
		public final WeakReference<Activity> activityRef;
		public final ProgressDialog progressDialog;
		/**
		 * volatile because onCancelled sets it on the main thread while doInBackground reads it on
		 * a worker thread.
		 */
		public volatile boolean running = true;

		public GpxImportTask(Activity activity, boolean showProgress) {
			activityRef = new WeakReference<>(activity);

			if (showProgress) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setCancelable(true);
				// Cancelling the dialog cancels the task with interrupt, so onCancelled runs
				// instead of onPostExecute, and onStop then sees isCancelled and leaves it
				// cancelled.
				progressDialog.setOnCancelListener((DialogInterface dialog) -> cancel(true));

			} else {
				progressDialog = null;
			}
		}

		@Override
		public void onCancelled() {
			// Stops a doInBackground that has not yet passed its opening check.
			running = false;
		}

		@Override
		public void onPreExecute() {
			if (progressDialog != null) {
				final Activity activity = activityRef.get();
				// The dialog is shown only while the activity is still alive, since a dialog
				// cannot be shown on an activity that is going away.
				if (activity != null && !DeviceInfo.isActivityDead(activity)) {
					progressDialog.show();
					progressDialog.setMessage(activity.getString(R.string.progress_importing_gpx));
				}
			}
		}

		@Override
		public Workout doInBackground(Uri... params) {
			Uri uri = params[0];
			Activity activity = activityRef.get();
			// A task that was cancelled, or whose activity is gone or dead, returns null before
			// opening the file.
			if (!running || activity == null || DeviceInfo.isActivityDead(activity)) {
				return null;
			}

			try {
				InputStream is = v.openInputStream(activity, uri);
				GpxParser gpxParser = new GpxParser();
				gpxParser.lastTime = 0L;
				Workout workout;
				try {
					gpxParser.parser = Xml.newPullParser();
					// With namespace processing off, elements are read by their raw tag names,
					// prefixes included.
					gpxParser.parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
					// A null encoding lets the pull parser detect it from the XML itself.
					gpxParser.parser.setInput(is, null);
					// Moves to the root start tag, so that readGpx begins at the root element.
					gpxParser.parser.nextTag();
					workout = gpxParser.readGpx();
				} finally {
					try {
						is.close();
					} catch (Exception ignored) {
						// closing errors are ignored
					}
				}
				// Runs only after the stream is closed, on the fully parsed workout.
				v.deriveFilteredTrack(workout, true);
				return workout;

			} catch (Exception e) {
				Log.e("goebl-IGpxA", "importing GPX failed; e=" + e, e);
				return null;
			}
		}
	}
}
