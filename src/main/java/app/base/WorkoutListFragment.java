/*
 * Shows the workouts not marked deleted in a list backed by a cursor loader over the workout
 * content provider. Rows can be opened, edited, deleted or reused as routes or tracks.
 * onViewCreated builds the formatter, starts the loader and installs a SimpleCursorAdapter whose
 * view binder is this fragment. Each loaded cursor is swapped into the adapter, and setViewValue
 * formats every cell from fixed column indexes. Distance and incline fall back to track statistics
 * parsed from a JSON column, with the last parse cached by row id. Route and track items act on
 * the recorder's current session, and a delete only marks the row.
 */
package app.base;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.data.SessionSensors;
import app.data.Workout;
import app.data.WorkoutJson;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.datepicker.ValueFormatter;
import app.export.TrackStats;
import app.log.EventLog;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.workout.support.WorkoutLoader;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.activities.EditWorkoutActivity;
import com.goebl.myworkouts.activities.ImportGpxActivity;
import com.goebl.myworkouts.activities.LogNewWorkoutActivity;
import com.goebl.myworkouts.view.WorkoutViewActivity;

import i.v.v;

import org.json.JSONObject;
import org.myworkouts.R;

@SuppressWarnings("WeakerAccess")
public class WorkoutListFragment
		extends ListFragment
		implements LoaderManager.LoaderCallbacks, SimpleCursorAdapter.ViewBinder, ValueFormatter.RefreshListener {

	public SimpleCursorAdapter adapter;
	/**
	 * Created once in onViewCreated and kept when the view is recreated; setViewValue uses it for
	 * every cell.
	 */
	public ValueFormatter formatter;
	/**
	 * Set in onAttach and used to build the formatter.
	 */
	public Context context;
	public WorkoutPrefs prefs;

	// result of last reading to avoid unnecessary re-reading
	public long cachedTrackId;
	public TrackStats cachedTrack;

	/**
	 * id is the row _id supplied by the cursor adapter; appending it to the workouts URI gives the
	 * view activity a single-item URI.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), WorkoutViewActivity.class);

		Uri selectedWorkout = ContentUris.withAppendedId(WorkoutProvider.Workouts.contentUriSlash, id);
		intent.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout", selectedWorkout);

		startActivity(intent);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	// ContextMenu Handling
	public boolean onContextItemSelected(MenuItem item) {
		// Ids that no branch below handles return false, so the event keeps propagating.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();

		// 2: edit
		if (menuItemIndex == 2) {
			long workoutId = info.id;
			Intent intent = new Intent(getActivity(), EditWorkoutActivity.class);
			Uri selectedWorkout = ContentUris.withAppendedId(WorkoutProvider.Workouts.contentUriSlash, workoutId);
			intent.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout", selectedWorkout);
			startActivity(intent);
			return true;
		}
		// 3: delete
		if (menuItemIndex == 3) {
			long workoutId = info.id;
			// real confirmation dialog
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				Log.w("mwo-WOA", "show alert confirm del wo");
				// Deletion runs only from the Yes button; Cancel has no listener and only
				// dismisses the dialog.
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setMessage(R.string.confirm_delete_single_workout);
				b.setPositiveButton(R.string.yes,
						(dialog, which) -> {
							//yes case
							deleteWorkout(workoutId, dialog, which);
						});
				b.setNegativeButton(R.string.cancel, null);
				b.show();
			}
			return true;
		}
		// Needs a running session: the workout's track becomes the session's track, marked as
		// replaced.
		if (menuItemIndex == 5) {
			long workoutId = info.id;
			Context ctx = getContext();
			if (ctx != null) {
				// Replacing the track needs a running session, and a workout loaded by id that has
				// samples; otherwise a toast explains why nothing changed.
				SessionSensors s = WorkoutRecorder.instance.session;
				if (s == null) {
					showToast("Works only when a workout is currently running");
				}
				else {
					ContentResolver cr = ctx.getContentResolver();
					Workout wo = new WorkoutDao(cr).findById(workoutId, true);
					if ((wo != null) && wo.hasSamples()) {
						s.track = wo.data.rawSamples;
						s.trackReplaced = true;
					}
					else {
						showToast(getString(R.string.follow_route_wo_has_no_track));
					}
				}
			}
			return true;
		}
		// 4: set as route
		if (menuItemIndex == 4) {
			long workoutId = info.id;
			Context ctx = getContext();
			if (ctx != null) {
				// The menu offers this item only while the recorder is active, but the session is
				// read again here because it may have ended since.
				SessionSensors s = WorkoutRecorder.instance.session;
				if (s == null) {
					showToast("Works only when a workout is currently running");
				}
				else {
					ContentResolver cr = ctx.getContentResolver();
					Workout wo = new WorkoutDao(cr).findById(workoutId, true);
					if ((wo != null) && wo.hasSamples()) {
						// Only the route is set; unlike item 5, the session's own track stays
						// unchanged.
						s.route = wo.data.rawSamples;
					}
					else {
						showToast(getString(R.string.follow_route_wo_has_no_track));
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		prefs = MyWorkoutsApp.instance.createSettings();
	}

	/**
	 * Reads column 12 as JSON and parses its "track" object into TrackStats. A null column or any
	 * parse failure caches null, so a broken row is not parsed again on every bind.
	 */
	public final TrackStats readTrack(final Cursor c) {
		long id = c.getLong(0);
		if (id == cachedTrackId) {
			// track already read earlier, return cached info
			return cachedTrack;
		}
		try {
			String extraJson = c.getString(12);
			if (extraJson != null) {
				JSONObject json = new JSONObject(extraJson);
				json = json.optJSONObject("track");
				cachedTrack = WorkoutJson.trackStatsFromJson(json);
			}
			else {
				cachedTrack = null;
			}
		}
		catch (Exception e) {
			cachedTrack = null;
		}
		// The id is stored even when the result is null, so a row without statistics is cached
		// too.
		cachedTrackId = id;
		return cachedTrack;
	}

	/**
	 * Delete single workout (marks as deleted in DB)
	 *
	 * @param workoutId  _id of workout to delete
	 */
	public void deleteWorkout(final long workoutId, final DialogInterface dialog,
	                   final int whichWhich) {
		Context ctx = getContext();
		if (ctx != null) {
			// force reload in loader
			WorkoutLoader.instance.cachedWorkout = null;
			WorkoutDao dao = new WorkoutDao(ctx.getContentResolver());
			// markAsDeleted flags the row rather than removing it; onCreateLoader filters on
			// deleted = 0, so the row no longer matches the list query.
			if (!dao.markAsDeleted(workoutId)) {
				showToast(getResources().getString(R.string.workout_overview_delete_failed));
			}
		}
	}

	/**
	 * Also writes the text to the event log at INFO level, so messages shown to the user are
	 * recorded.
	 */
	public final void showToast(final String text) {
		final Context ctx = getContext();
		Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
		toast.show();
		EventLog.DEFAULT.log(EventLog.Level.INFO, text);
	}

	@Override
	// UI thread
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.listmenu, menu);
		if (InfoActivity.htmlExists(getContext(), "help/workout-list-ZZZ")) {
			inflater.inflate(R.menu.help, menu);
		}
	}

	/**
	 * Maps empty text and the "--" placeholder to an empty string; for example, "--" becomes ""
	 * and "12 km" is returned unchanged.
	 */
	public final String orDash(String s) {
		if (!v.isEmpty(s) && !"--".equals(s)) {
			return s;
		}
		return "";
	}

	@Override
	// UI thread
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wo_list, container, false);
	}

	/**
	 * A null cursor is logged and ignored.
	 */
	public void onDataLoaded(final Cursor data) {
		if (data == null) {
			Log.w("mwo-WOA", "onLoadFinished data=null");
			return;
		}
		// Only the empty view's text changes; the ListFragment shows that view itself when the
		// adapter has no rows.
		if (data.getCount() == 0) {
			TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
			emptyView.setText(R.string.no_workouts);
		}
		// swapCursor does not close the previous cursor, which stays owned by the loader.
		adapter.swapCursor(data);
	}

	@Override
	public void onRefresh() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean setViewValue(final View v, final Cursor c, final int position) {

		if (v.getId() == R.id.wo_level) {
			int level = c.getInt(7);
			formatter.bindZoneView(v, level);
			return true;
		}
		if (v.getId() == R.id.wo_type) {
			String type = c.getString(8);
			formatter.bindSensorView(v, type);
			return true;
		}
		if (v.getId() == R.id.wo_exec_date) {
			// The column holds seconds, and DateUtils expects milliseconds; for example,
			// 1,600,000,000 becomes 1,600,000,000,000. A value of zero or less shows the no-data
			// text.
			long execDate = c.getLong(5) * 1000L;
			String s = execDate > 0L
					? DateUtils.formatDateTime(formatter.context, execDate,
					DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_NUMERIC_DATE)
					: formatter.noDataText;
			s = orDash(s);
			((TextView) v).setText(s);
			return true;
		}
		if (v.getId() == R.id.wo_duration) {
			long dur = c.getLong(6);
			String s = formatter.formatDuration(dur, false);
			s = orDash(s);
			((TextView) v).setText(s);
			return true;
		}
		if (v.getId() == R.id.wo_note) {
			String s = c.getString(10);
			// Null or whitespace-only notes show the placeholder string.
			if ((s == null) || (s.trim().length() == 0)) {
				((TextView) v).setText(R.string.workout_without_note);
			}
			else {
				((TextView) v).setText(s);
			}
			return true;
		}
		if (v.getId() == R.id.wo_hr_avg) {
			int avgHr = c.getInt(9);
			// The average heart rate is rounded into the unit format; 0 or less shows the no-data
			// text.
			float hr = avgHr;
			String s = hr > 0.0F
					? formatter.context.getString(R.string.hr_unit_formatter, String.valueOf(Math.round(hr)))
					: formatter.noDataText;
			s = orDash(s);
			((TextView) v).setText(s);
			return true;
		}

		if (v.getId() == R.id.tv_incline) {
			String s;
			// A stored value in column 16 wins; otherwise the value comes from the track
			// statistics in column 12. The power unit is appended only when some text remains.
			if (!c.isNull(16)) {
				int slope = c.getInt(16);
				s = formatter.formatIntegerValue(slope);
				s = orDash(s);
			}
			else {
				TrackStats ts = readTrack(c);
				s = formatter.formatSampleValue(ts);
				s = orDash(s);
			}
			if (i.v.v.isNotEmpty(s)) {
				s += ' ' + formatter.getPowerUnit();
			}
			((TextView) v).setText(s);
			return true;
		}
		if (v.getId() == R.id.tv_distance) {
			int distance;
			// Column 15 wins when set; otherwise the track distance is used, or 0 when there is no
			// track. A distance of 0 or less gives an empty cell rather than "0".
			if (!c.isNull(15)) {
				distance = c.getInt(15);
			}
			else {
				TrackStats track = readTrack(c);
				if (track != null) {
					distance = track.getDistance();
				}
				else {
					distance = 0;
				}
			}
			String s;
			if (distance > 0) {
				// formatDistance returns the value and the unit as two elements, joined here with
				// a space.
				String[] s1 = formatter.formatDistance(distance);
				s = s1[0] + ' ' + s1[1];
			}
			else {
				s = "";
			}
			((TextView) v).setText(s);
			return true;
		}
		if (v.getId() == R.id.tv_calories) {
			String bio = c.getString(11);
			// Calories are read from the bio column with prefs.bioNetCalories passed through. Any
			// positive result is shown with the configured energy unit, and anything else shows
			// the no-data text.
			int calories = WorkoutJson.getCaloriesFromBio(bio, prefs.bioNetCalories);
			String s;
			if (calories > 0) {
				String value = formatter.formatInt(calories);
				String unit = formatter.context.getString(formatter.settings.getEnergyUnitResId());
				s = formatter.context.getString(R.string.energy_unit_formatter, value, unit);
			}
			else {
				s = formatter.noDataText;
			}
			s = orDash(s);
			((TextView) v).setText(s);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == R.id.workout_overview_insert) {
			//add a workout
			startActivity(new Intent(getActivity(), LogNewWorkoutActivity.class));
			return true;
		}
		if (itemId == R.id.action_help) {
			startActivity(InfoActivity.newIntent(getActivity(), "help/workout-list-ZZZ"));
			return true;
		}
		if (itemId == R.id.import_gpx) {
			startActivity(new Intent(getActivity(), ImportGpxActivity.class));
			return true;
		}
		return false;
	}

	@Override
	// UI thread
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu ids 2, 3 and 4 must match the checks in onContextItemSelected; the route item
		// appears only while the recorder is active.
		requireActivity().onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 2, 0, R.string.menu_edit);
		menu.add(0, 3, 1, R.string.menu_delete);
		if (WorkoutRecorder.instance.isActive()) {
			menu.add(0, 4, 2, R.string.menu_set_as_route);
		}
	}

	@Override
	// UI thread
	public void onLoadFinished(Loader cl, Object data) {
		onDataLoaded((Cursor) data);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Only rows not flagged as deleted are listed; the loader id and args are not used.
		String where = "deleted = 0 ";
		return new CursorLoader(getContext(), WorkoutProvider.Workouts.contentUri, WorkoutProvider.Workouts.projection,
				where, null, null);
	}

	@Override
	public void onLoaderReset(Loader cl) {
		// Drops the adapter's reference before the loader closes the old cursor.
		adapter.swapCursor(null);
	}

	@Override
	// UI thread
	public void onViewCreated(View v, Bundle savedInstanceState) {
		getListView();
		getListView();

		getListView().setDividerHeight(2);

		// onAttach and onCreate run before this, so context and prefs are set; the null check
		// keeps one formatter when the view is recreated.
		if ((context != null) && (prefs != null) && (formatter == null)) {
			formatter = new ValueFormatter(context, prefs, this);
		}

		// setViewValue binds all nine controls from fixed indexes. Each name must still exist in
		// the projection, because the adapter resolves these columns when a cursor is set.
		String[] fromColumns = new String[]{
				"type",
				"level",
				"exec_date",
				"duration",
				"hr_avg",
				"note",
				"extra_json",
				"overview_json",
				"overview_json",
		};
		int[] toControls = new int[]{
				R.id.wo_type,
				R.id.wo_level,
				R.id.wo_exec_date,
				R.id.wo_duration,
				R.id.wo_hr_avg,
				R.id.wo_note,
				R.id.tv_calories,
				R.id.tv_distance,
				R.id.tv_incline
		};

		LoaderManager.getInstance(this).initLoader(0, null, this);

		// Starts with no cursor; onDataLoaded supplies one when the loader delivers.
		adapter = new SimpleCursorAdapter(getContext(),
				R.layout.wo_list_item,
				null,
				fromColumns,
				toControls,
				0);
		adapter.setViewBinder(this);
		setListAdapter(adapter);

		getListView();
		// Registers this fragment so that a long press builds the menu in onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}

}
