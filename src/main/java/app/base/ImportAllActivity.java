/*
 * Base activity for importing workouts from a gzip-compressed export file. ImportTask reads the
 * file in the background line by line. It parses each workout JSON line and collects counts of
 * imported, skipped and failed lines into an ImportResult, plus one summary text per imported
 * workout. startImport hands the import itself to a JobIntentService together with an estimated
 * count, and getFileName resolves a display name for the chosen URI. Any unfinished task is
 * cancelled in onStop.
 */
package app.base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.data.Workout;
import app.data.WorkoutJson;
import app.device.DeviceInfo;
import app.util.StringUtils;

import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.service.ImportWorkoutsIntentService;

import androidx.core.app.JobIntentService;
import i.v.v;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.myworkouts.R;

public abstract class ImportAllActivity extends AppCompatActivity {

	/**
	 * Counters filled by analyzeLine and doInBackground; lines holds one summary for each workout
	 * counted as imported.
	 */
	public static class ImportResult {
		public int imported;
		public int skipped;
		public int failed;
		public final List<String> lines = new ArrayList<>();
		public ImportResult() {
		}
	}

	public TextView messageView;

	public static class ImportTask extends AsyncTask<Uri, Void, ImportResult> {
		/**
		 * Held weakly so a running task does not keep a finished activity in memory; every use
		 * checks for null and for a dead activity.
		 */
		public final WeakReference<Activity> activityRef;
		public final ProgressDialog progressDialog;
		/**
		 * Checked before each line in doInBackground and set false in onCancelled; volatile
		 * because it is written on the UI thread and read on the background thread.
		 */
		public volatile boolean running = true;

		public ImportTask(final Activity activity, final boolean useProgress) {
			activityRef = new WeakReference<>(activity);
			if (useProgress) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setCancelable(true);
				// cancel action
				progressDialog.setOnCancelListener(dialog -> cancel(true));
			}
			else {
				progressDialog = null;
			}
		}

		/**
		 * Lines shorter than 10 characters are trimmed and dropped if they are only "[", "]", ","
		 * or blank. This lets an export written as a JSON array with one workout per line be read
		 * line by line without counting the brackets as failures.
		 */
		public final void analyzeLine(final Context ctx, String line, final ImportResult result) {
			if (line.length() < 10) {
				line = line.trim();
				if ("[".equals(line) || "]".equals(line) || ",".equals(line)
						|| "".equals(line)) {
					return;
				}
			}

			try {
				// Any other line must be a complete workout JSON object; a parse or conversion
				// error counts one failure and does not stop the file.
				JSONObject json = new JSONObject(line);
				Workout wo = WorkoutJson.workoutFromJson(json, WorkoutJson.WorkoutFormat.OVERVIEW);
				// Deleted workouts are counted as skipped and get no summary line.
				if (wo.deleted) {
					result.skipped++;
				}
				else {
					result.imported++;
					// The summary holds the date, type, duration in minutes and note; for example,
					// a 45-minute workout gives "<date> <type> 45min <note>".
					String s = DateUtils.formatDateTime(ctx, wo.execDate,
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
					s += ' ' + String.valueOf(wo.type) + ' ' + wo.durationMinutes() + "min "
							+ wo.note;
					result.lines.add(s);
				}
			}
			catch (Exception e) {
				StringUtils.logWarnException("analyzing line failed ", e, "mwo-AImpA");
				result.failed++;
			}
		}

		@Override
		public ImportResult doInBackground(final Uri... params) {
			// Only the first URI is read.
			Uri fileUri = params[0];
			ImportResult result;
			Activity activity;

			// Returns an empty result, not null, when the activity is gone before reading starts.
			try {
				result = new ImportResult();
				activity = activityRef.get();
				if (activity == null) {
					return result;
				}
				if (DeviceInfo.isActivityDead(activity)) {
					return result;
				}
			}
			catch (Exception e) {
				StringUtils.logErrorException("analyzing export file failed; e=", e, "mwo-AImpA", e);
				return null;
			}

			InputStream zis = null;
			BufferedReader in = null;
			try {
				try {
					zis = v.openInputStream(activity, fileUri);
					// The stream must be gzip; a file that is not gzip throws here and counts as
					// one failure.
					zis = new GZIPInputStream(zis);
					in = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						// Checked once per line, so cancellation stops between lines and returns
						// null instead of a partial result.
						if (!running) {
							// cancelled by user
							return null;
						}
						analyzeLine(activity, line, result);
					} // while
				}
				catch (Exception e) {
					// A read error after some lines keeps the counts gathered so far and adds one
					// failure.
					Log.w("mwo-AImpA",
							"unable to read file " + String.valueOf(fileUri)
									+ "; e=" + String.valueOf(e));
					result.failed++;
				}
				finally {
					// Closing the reader also closes the wrapped streams, so closing zis
					// afterwards is harmless.
					if (in != null) {
						try {
							in.close();
						}
						catch (Exception ignore) {
						}
					}
					if (zis != null) {
						try {
							zis.close();
						}
						catch (Exception ignore) {
						}
					}
				}
			}
			catch (Exception e) {
				// Only errors outside the inner read block lead to a null result.
				StringUtils.logErrorException("analyzing export file failed; e=", e, "mwo-AImpA", e);
				return null;
			}
			return result;
		}

		@Override
		public void onCancelled() {
			// Ends the read loop at its next line check.
			running = false;
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground; the dialog is shown only while the
			// activity is alive.
			final Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (DeviceInfo.isActivityDead(activity)) {
				return;
			}

			if (progressDialog != null) {
				progressDialog.show();
				progressDialog.setMessage(activity.getString(R.string.message_analyzing_importing_all));
			}
		}
	} // ImportTask

	public ImportTask importTask;

	/**
	 * Falls back to the URI's last path segment when the query gives no cursor, no row or no
	 * DISPLAY_NAME column, or when it throws.
	 */
	public String getFileName(final Uri fileUri) {
		String name = fileUri.getLastPathSegment();
		Cursor c = getContentResolver().query(fileUri, null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (idx >= 0) {
						name = c.getString(idx);
					}
					else {
						Log.w("mwo-AImpA", "no DISPLAY_NAME");
					}
				}
			}
			catch (Exception e) {
				Log.w("mwo-AImpA", "cannot get displayName e=" + String.valueOf(e), e);
			}
			finally {
				try {
					// The cursor is closed in all cases, including after an exception.
					c.close();
				}
				catch (Exception ignore) {
				}
			}
		}
		return name;
	}

	@SuppressLint("ObsoleteSdkInt")
	public void startImport(final Uri fileUri, final int lines) {
		// The file URI travels as intent data and the line count as the "estimatedCount" extra.
		// enqueueWork needs the same job id, 21042, on every call for this service.
		Intent intent = new Intent(this, ImportWorkoutsIntentService.class);
		intent.setData(fileUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("estimatedCount", lines);
		JobIntentService.enqueueWork(this, ImportWorkoutsIntentService.class, 21042, intent);
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Every non-null fragment receives every result, so each fragment must check the request
		// code itself.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f != null) {
				f.onActivityResult(arg0, arg1, arg2);
			}
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.fragment_import_all);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		v.initMachineId();
		messageView = (TextView) findViewById(R.id.tvMessage);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		if (InfoActivity.htmlExists(this, "help/import-all-ZZZ")) {
			getMenuInflater().inflate(R.menu.help, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.action_help: {
				startActivity(InfoActivity.newIntent(this, "help/import-all-ZZZ"));
				return true;
			}
			// The Up arrow closes this activity.
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An unfinished task is cancelled when the activity stops, which ends the read at its next
		// line check.
		if (importTask != null) {
			if (importTask.getStatus() != AsyncTask.Status.FINISHED) {
				importTask.cancel(true);
			}
		}
	}
}
