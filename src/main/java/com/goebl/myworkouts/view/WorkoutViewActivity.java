/*
 * Shows one stored workout as swipeable tabs plus an options menu. onCreate takes the workout URI
 * from the intent extras, loads the workout through the shared WorkoutLoader and builds a
 * WorkoutPagerAdapter. The adapter fixes its tab list from the data series the workout holds, and
 * each tab's fragment gets the activity's workout object. Menu actions hand the workout id or URI
 * to the edit, export, upload and share screens, attach its track to a running recording session,
 * or delete or recalculate it. After a successful edit, delete or recalculation, the loader's
 * cached workout is cleared.
 */
package com.goebl.myworkouts.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsTracker;
import app.device.DeviceInfo;
import app.log.EventLog;
import app.ui.base.FragmentCachePagerAdapter;
import app.export.CalculatedStats;
import app.export.TrackData;
import app.ride.muddle.OptimizerConfig;
import app.ride.muddle.TrackMetrics;
import app.about.AppRateHelper;
import app.data.HistogramData;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Workout;
import app.data.WorkoutData;
import app.data.WorkoutRecorder;
import app.datepicker.ElevationChartFragment;
import app.datepicker.HistogramFragment;
import app.datepicker.SensorHistogramFragment;
import app.datepicker.SensorOverviewFragment;
import app.datepicker.TabLayoutHelper;
import app.datepicker.WorkoutFactsFragment;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.workout.support.AnalyticsEvent;
import app.workout.support.NotificationChannelKind;
import app.workout.support.WorkoutLoader;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.activities.EditWorkoutActivity;
import com.goebl.myworkouts.activities.ShareWorkoutActivity;
import com.goebl.myworkouts.preferences.ExportWorkoutActivity;
import com.goebl.myworkouts.preferences.Sync3rdPartyActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import i.v.v;

import java.util.Arrays;

import org.myworkouts.R;

public class WorkoutViewActivity extends AppCompatActivity {

	/**
	 * Indexed by the TAB_* type constants of the adapter, so the order here must match those
	 * values; both speed types share one icon.
	 */
	public static final int[] tabIcons = new int[] {
			R.drawable.ic_tab_facts,
			R.drawable.ic_tab_stats,
			R.drawable.ic_tab_map,
			R.drawable.ic_tab_elevation,
			R.drawable.ic_tab_hrm,
			R.drawable.ic_tab_run,
			R.drawable.ic_tab_cad,
			R.drawable.ic_tab_speed,
			R.drawable.ic_tab_speed,
			R.drawable.ic_tab_env,
			R.drawable.ic_tab_pressure,
			R.drawable.ic_tab_linear_acc
	};

	/**
	 * Comes from the intent extras or the saved state; menu actions build a URI from workout.id
	 * instead when this is null.
	 */
	public Uri workoutUri;

	/**
	 * Set in onCreate. Each fragment the adapter creates gets this same instance, and the menu
	 * reads its id and samples.
	 */
	public Workout workout;

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * Maps pager positions to tab types. The constructor decides once which tabs exist and in what
	 * order, and getItem and getIconResId then look up the type for a position. It is an inner
	 * class because it reads the activity's workout, which must be loaded before the adapter is
	 * constructed.
	 */
	public class WorkoutPagerAdapter extends FragmentCachePagerAdapter implements TabLayoutHelper.TabIconProvider {

		/**
		 * Type codes are also indexes into tabIcons; the pager positions are separate and are
		 * assigned in the constructor.
		 */
		public static final int TAB_FACTS       = 0;
		public static final int TAB_STATS       = 1;
		public static final int TAB_MAP         = 2;
		public static final int TAB_ELEVATION   = 3;
		public static final int TAB_HRM         = 4;
		public static final int TAB_RUN_CADENCE = 5;
		public static final int TAB_CADENCE     = 6;
		public static final int TAB_RUN_SPEED   = 7;
		public static final int TAB_BIKE_SPEED  = 8;
		public static final int TAB_ENV         = 9;
		public static final int TAB_PRESSURE    = 10;
		public static final int TAB_ACC         = 11;

		/**
		 * Position to TAB_* type; the keys run from 0 to pageCount-1 without gaps, because each
		 * append uses pageNr++.
		 */
		public final SparseIntArray tabTypes = new SparseIntArray();
		public final int pageCount;

		public WorkoutPagerAdapter(FragmentManager fm) {

			super(fm);

			int pageNr = 0;
			// The facts tab always takes position 0, so pageCount is at least 1 even when the
			// workout has no data.
			tabTypes.append(pageNr++, TAB_FACTS);
			WorkoutData wd = workout.data;
			if (wd != null && ! wd.isEmpty()) {
				HistogramData hr        = wd.heartRateSeries;
				HistogramData cadence   = wd.speedSeries;
				HistogramData env       = wd.cadenceSeries;
				HistogramData pressure  = wd.powerSeries;
				HistogramData runSpeed  = wd.pressureSeries;
				HistogramData bikeSpeed = wd.temperatureSeries;

				boolean hasHrm       = hr        != null && ! hr.isEmpty();
				boolean hasCadence   = cadence   != null && ! cadence.isEmpty();
				boolean hasEnv       = env       != null && ! env.isEmpty();
				boolean hasPressure  = pressure  != null && ! pressure.isEmpty();
				boolean hasRunSpeed  = runSpeed  != null && ! runSpeed.isEmpty();
				boolean hasBikeSpeed = bikeSpeed != null && ! bikeSpeed.isEmpty();
				boolean hasTrack     = workout.hasSamples();
				// Counts the series that are present; the literal false takes a slot in the list
				// but never adds to the count.
				int types = 0;
				// only show overview if >1 type
				for (boolean hasType: Arrays.asList(hasHrm, hasCadence, hasEnv, hasPressure, false, hasRunSpeed, hasBikeSpeed)) {
					types += hasType ? 1 : 0;
				}
				// Example: heart rate and cadence both present give types = 2, so the stats tab
				// appears; a single series gives 1 and the tab is skipped.
				if (types > 1) {
					tabTypes.append(pageNr++, TAB_STATS);
				}
				if (hasTrack) {
					tabTypes.append(pageNr++, TAB_MAP);
					// The elevation tab needs a track and also bounds that lie within world
					// coordinates.
					if (workout.data.meta != null
					&&  workout.data.meta.getBounds() != null
					&&  workout.data.meta.getBounds().isWithinWorld()) {
						tabTypes.append(pageNr++, TAB_ELEVATION);
					}
				}
				if (hasHrm) {
					tabTypes.append(pageNr++, TAB_HRM);
				}
				if (hasCadence) {
					// When run-speed data exists, the cadence tab is typed as run cadence; getItem
					// builds the same fragment for both types.
					tabTypes.append(pageNr++, hasRunSpeed ? TAB_RUN_CADENCE : TAB_CADENCE);
				}
				if (hasRunSpeed) {
					tabTypes.append(pageNr++, TAB_RUN_SPEED);
				}
				if (hasBikeSpeed) {
					tabTypes.append(pageNr++, TAB_BIKE_SPEED);
				}
				if (hasEnv) {
					tabTypes.append(pageNr++, TAB_ENV);
				}
				if (hasPressure) {
					tabTypes.append(pageNr++, TAB_PRESSURE);
				}
			}
			// Example: heart rate plus a track with in-world bounds gives facts 0, map 1,
			// elevation 2 and hrm 3, so pageCount is 4. There is no stats tab because types is 1.
			this.pageCount = pageNr;
		}

		@Override public int getIconResId(int position) {
			// SparseIntArray.get returns 0 for a missing key, so an unknown position gets the
			// facts icon; a type beyond the table gets 0 as the icon id.
			int type = tabTypes.get(position);
			return type < tabIcons.length ? tabIcons[type] : 0;
		}

		@Override public int getCount() {
			return pageCount;
		}

		@Override public Fragment getItem(int position) {
			// Each call creates a new fragment for the type stored at this position; a type
			// without a case throws.
			int type = tabTypes.get(position);
			new StringBuilder("getItem type=").append(type).append(" workout=").append(workout).toString();
			switch (type) {

				case TAB_FACTS: {
					HistogramFragment frag = new WorkoutFactsFragment();
					frag.workout = workout;
					return frag;
				}

				case TAB_RUN_CADENCE:
				case TAB_CADENCE: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.CAD);
					frag.workout = workout;
					return frag;
				}

				case TAB_HRM: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.HRM);
					frag.workout = workout;
					return frag;
				}

				case TAB_RUN_SPEED: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.SDM_SPEED);
					frag.workout = workout;
					return frag;
				}

				case TAB_BIKE_SPEED: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.BIKE_SPEED);
					frag.workout = workout;
					return frag;
				}

				case TAB_ELEVATION: {
					ElevationChartFragment frag = new ElevationChartFragment();
					frag.workout = workout;
					return frag;
				}

				case TAB_STATS: {
					HistogramFragment olf = new SensorOverviewFragment();
					olf.workout = workout;
					return olf;
				}

				case TAB_MAP: {
					// The graphic factory is initialised before the map fragment is created, and
					// the fragment receives the loaded workout.
					MyWorkoutsApp.instance.initGraphicFactory();
					app.mapsforge.ElevationChartFragment frag = new app.mapsforge.ElevationChartFragment();
					frag.workoutData = workout;  // already loaded
					return frag;
				}

				case TAB_ENV: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.ENV);
					frag.workout = workout;
					return frag;
				}

				case TAB_PRESSURE: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.PRESSURE);
					frag.workout = workout;
					return frag;
				}

				case TAB_ACC: {
					HistogramFragment frag = SensorHistogramFragment.newInstance(SensorType2.LINEAR_ACC);
					frag.workout = workout;
					return frag;
				}

				default:
					throw new IllegalStateException("kestrel-WVA-MPA-gI");
			}
		}

	}

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		String msg = "onCreate bundle=" + savedInstanceState;

		setContentView(R.layout.activity_wo_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The saved state supplies the URI first, but the intent extras replace it when present;
		// the workout itself is loaded only when extras exist.
		workoutUri = savedInstanceState == null ? null : savedInstanceState.getParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			workoutUri = extras.getParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout");
			workout = WorkoutLoader.instance.loadWorkout(WorkoutDao.idFromUri(workoutUri));
		}
		// With no extras, or when the loader returns null, there is nothing to show, so the
		// activity closes before the pager is built.
		if (workout == null) {
			Log.w("kestrel-WVA", "extras=0 or wo=0 -> exit");
			finish();
			return;
		}

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		ViewPager vpPager = (ViewPager) findViewById(R.id.vpPager);
		WorkoutPagerAdapter adapterViewPager = new WorkoutPagerAdapter(getSupportFragmentManager());
		vpPager.setAdapter(adapterViewPager);
		// Keeps up to five pages on each side of the current one alive, so nearby charts are not
		// rebuilt while the user swipes.
		vpPager.setOffscreenPageLimit(5);

		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		TabLayoutHelper.bindTabLayout(tabLayout, vpPager, appBarLayout);

		AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.WorkoutView);

		// pageCount/2 is capped at 1: a workout with only the facts tab (pageCount 1) adds 0, and
		// any workout with 2 or more pages adds 1.
		AppRateHelper.incrementLaunchCount(WorkoutViewActivity.this, Math.min(1, adapterViewPager.pageCount / 2));

		// The menu is rebuilt on each page change so that item visibility is computed again.
		vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int i, float v, int i1) {}
			@Override public void onPageScrollStateChanged(int i) {}
			@Override public void onPageSelected(int p) {
				WorkoutViewActivity.this.invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.wo_view, menu);
		if (InfoActivity.htmlExists(this, "help/workout-view-ZZZ")) {
			getMenuInflater().inflate(R.menu.help, menu);
		}
		// Follow-track is offered only when the workout has samples; recalculate and share are
		// always hidden here.
		menu.findItem(R.id.menu_follow_track).setVisible(workout.hasSamples());
		menu.findItem(R.id.menu_recalculate).setVisible(false);
		menu.findItem(R.id.menu_share).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;

			case R.id.menu_edit: {
				Intent intent = new Intent(this, EditWorkoutActivity.class);
				// Uses the original URI if there is one; otherwise builds it from the provider's
				// workouts content URI and the workout id.
				Uri uri = workoutUri != null ? workoutUri :
					ContentUris.withAppendedId(WorkoutProvider.Workouts.contentUri, workout.id);
				intent.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout", uri);
				// Request code 912 is matched in onActivityResult to reload after a successful
				// edit.
				startActivityForResult(intent, 912);
				return true;
			}

			case R.id.menu_export_workout: {
				// Export starts only when the notification check returns false.
				if (! v.warnIfNotificationsOff(this, NotificationChannelKind.IMPORTANT)) {
					Intent intent = new Intent(this, ExportWorkoutActivity.class);
					intent.putExtra("PARAM_WORKOUT_ID", workout.id);
					startActivity(intent);
				}
				return true;
			}

			case R.id.menu_follow_track: {
				// Following needs a running recording session: the workout's raw samples become
				// that session's route; otherwise a toast or a dialog is shown instead.
				SessionSensors session = WorkoutRecorder.instance.session;
				if (session != null) {
					if (workout.hasSamples()) {
						session.route = workout.data.rawSamples;
					} else {
						Toast.makeText(this, R.string.follow_route_wo_has_no_track, Toast.LENGTH_LONG).show();
					}
				} else {
					AlertDialog.Builder bld = new AlertDialog.Builder(this);
					bld.setMessage(R.string.message_start_workout_before_follow_track);
					bld.setCancelable(true);
					bld.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						v.dismissDialog(dialog, WorkoutViewActivity.this);
					});
					bld.show();
				}
				return true;
			}

			case R.id.menu_recalculate: {
				// Runs on the thread pool with the current workout instance, which the task
				// changes in place.
				new RecalculateTask(WorkoutViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workout);
				return true;
			}

			case R.id.menu_delete: {
				// The id is captured before the dialog, so the callback deletes the workout that
				// was shown when the menu was used.
				final long id = workout.id;
				Log.w("kestrel-WVA", "show alert confirm del wo 2");
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setMessage(R.string.confirm_delete_single_workout);
				bld.setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(id, dialog, which));
				bld.setNegativeButton(R.string.cancel, null);
				bld.show();
				return true;
			}

			case R.id.menu_upload: {
				AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Upload);
				Intent intent = new Intent(this, Sync3rdPartyActivity.class);
				intent.putExtra("PARAM_WORKOUT_ID", workout.id);
				startActivity(intent);
				return true;
			}

			case R.id.menu_share: {
				Intent intent = new Intent(this, ShareWorkoutActivity.class);
				Uri uri = workoutUri != null ? workoutUri :
					ContentUris.withAppendedId(WorkoutProvider.Workouts.contentUri, workout.id);
				intent.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout", uri);
				startActivity(intent);
				return true;
			}

			case R.id.action_help: {
				startActivity(InfoActivity.newIntent(this, "help/workout-view-ZZZ"));
				return true;
			}

			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful edit triggers a reload: the cached workout is dropped and recreate
		// runs onCreate, which loads the workout again.
		if (requestCode == 912 && resultCode == Activity.RESULT_OK) {
			WorkoutLoader.instance.cachedWorkout = null;
			recreate();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Marks the workout as deleted rather than removing it, and clears the cache in both outcomes.
	 * On failure the activity stays open behind the error toast.
	 */
	public void onDeleteConfirmed(long id, DialogInterface dialog, int which) {
		ContentResolver cres = getContentResolver();
		WorkoutDao dao = new WorkoutDao(cres);
		boolean ok = dao.markAsDeleted(id);
		WorkoutLoader.instance.cachedWorkout = null;
		if (!ok) {
			Toast.makeText(WorkoutViewActivity.this, R.string.workout_overview_delete_failed,
				Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(WorkoutViewActivity.this, R.string.toast_operation_succeeded,
				Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Recomputes a workout's statistics off the main thread. Returns "OK" on success and null when
	 * the work was skipped or failed, and onPostExecute uses that result to decide whether to
	 * refresh the host.
	 */
	public static class RecalculateTask extends AsyncTask <Workout, Void, String> {

		public final AppCompatActivity hostActivity;

		public RecalculateTask(AppCompatActivity hostActivity) {
			this.hostActivity = hostActivity;
		}

		@Override public String doInBackground(Workout... params) {
			Workout wo = (Workout) params[0];
			String nr = null;
			// Without samples nothing is computed, and a dead host also skips the work; both cases
			// return null.
			if (! wo.hasSamples()) {
				Log.e("kestrel-WVA", "recalc only for workout w/ a track");
			} else if (! DeviceInfo.isActivityDead(hostActivity)) {
				try {
					long t0 = System.currentTimeMillis();
					CalculatedStats stats = new CalculatedStats();
					// Works on a copy so the raw samples stay unchanged; the processed copy
					// becomes filteredSamples.
					TrackData trackData = wo.data.rawSamples.copy();
					OptimizerConfig optimizerConfig = new OptimizerConfig();
					// The optimizer is enabled according to the boolean that applyPressure returns
					// for the copy.
					optimizerConfig.enabled = wo.applyPressure(trackData);
					TrackMetrics optimizationResult = stats.calculate(trackData, optimizerConfig, true);
					wo.data.meta = stats;
					wo.data.filteredSamples = trackData;
					long t1 = System.currentTimeMillis();
					String s0 = "recalc (" + (t1 - t0) + "ms)" + " track for _id=" + wo.id + " json=" + stats.toJson();
					String oss = optimizationResult.optimizationStats.toString();
					EventLog.DEFAULT.log(EventLog.Level.INFO, "J: " + stats.toJson());
					// These flags and timestamps go into the ContentValues written below, together
					// with the new stats.
					wo.dataChanged = true;
					wo.lastUpdated = System.currentTimeMillis();
					wo.lastSynced = 0; // wieder auf nicht-synchronisiert rücksetzen
					ContentResolver cres = MyWorkoutsApp.getAppContext().getContentResolver();
					ContentValues values = v.workoutValues(wo);
					// Exactly one row is expected for the id; any other count is only logged, and
					// the task still reports success.
					int rows = cres.update(WorkoutDao.workoutUri(wo.id), values, null, null);
					if (rows != 1) {
						Log.w("kestrel-DAO", "update failed; rowCount=" + rows + " (should be 1)");
					}
					// The cache is cleared so the host's recreate does not reuse the old workout.
					WorkoutLoader.instance.cachedWorkout = null;
					nr = "OK";
				} catch (Exception exx) {
					Log.e("kestrel-WVA", "exc in recalc " + exx, exx);
				}
			}
			return nr;
		}

		@Override public void onPostExecute(String result) {
			super.onPostExecute(result);
			// Shows the toast and recreates only when the work finished and the host is still
			// alive.
			if (result != null && ! DeviceInfo.isActivityDead(hostActivity)) {
				Toast.makeText(hostActivity, R.string.toast_recalculated_see_diagnostics, Toast.LENGTH_LONG).show();
				hostActivity.recreate();
			}
		}

	}

}
