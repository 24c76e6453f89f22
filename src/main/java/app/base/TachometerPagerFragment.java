/*
 * Hosts a tabbed ViewPager whose pages are chosen from the enabled sources in the workout
 * settings, and keeps the visible page refreshed while resumed. onViewCreated builds a list of
 * page types and hands it to TabsAdapter, which maps each type to a new fragment and a tab icon;
 * it then restores the selected page from saved state or the "RWF_STI" argument. Between onResume
 * and onPause, a daemon Timer runs UiUpdateTask every 200 ms, which posts uiUpdateRunnable to the
 * UI thread. That runnable calls updateStopwatch on every tick and updateValues at most about once
 * a second on the current page. onStop stops the data collector service and resets the recorder
 * when no session is active.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.data.SensorType2;
import app.data.Stopwatch;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.datepicker.BaseHistogramFragment;
import app.datepicker.LiveEnvFragment;
import app.datepicker.LiveHrmFragment;
import app.datepicker.LiveSdmFragment;
import app.datepicker.LiveSncFragment;
import app.datepicker.TabLayoutHelper;
import app.device.EmptyPageChangeListener;
import app.mapsforge.MapsforgeNumbersFragment;
import app.ui.base.FragmentCachePagerAdapter;
import app.util.StringUtils;
import app.workout.support.WorkoutStateListener;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.service.DataCollectorService;
import com.goebl.myworkouts.view.MwoViewPager;
import com.google.android.material.tabs.TabLayout;

import i.v.v;

import org.myworkouts.R;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Pager with:
 * - stopwatch and start/pause/stop panel
 * - tachometer view
 * - map fragment
 * - location fragment (gps)
 * - live sensor pages
 */
public class TachometerPagerFragment extends Fragment {

	/**
	 * Bundle key under which onSaveInstanceState stores currentPage.
	 */
	public static final String STATE_1 = "STATE_1";

	public Fragment currentFragment;
	/**
	 * -1 means no page was requested; selectPage then leaves the pager as is and reports position
	 * 0.
	 */
	public int currentPage = -1;

	// ViewPager page change listener
	public final ViewPager.OnPageChangeListener pageChangeListener = new EmptyPageChangeListener() {
		@Override public void onPageSelected(int position) {
			// Reads the fragment the adapter holds at this position, so adapter must be set before
			// any page or tab selection.
			currentFragment = adapter.fragments.get(position);
			currentPage = position;
		}
	};
	public TabsAdapter adapter;
	/**
	 * Read in onViewCreated to decide which pages exist; preferenceListener passes it every
	 * changed preference set.
	 */
	public WorkoutPrefs workout;
	/**
	 * Set in onAttach only when the context implements ActivityCallback, so it may stay null.
	 */
	public ActivityCallback callback;
	/**
	 * Reloads the workout settings on any preference change. Registered in onCreate and again in
	 * onStart, and unregistered in onStop.
	 */
	public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
			(pref, key) -> workout.stashPrefs(pref);

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		MyWorkoutsApp.instance.initGraphicFactory();
		workout = MyWorkoutsApp.instance.createSettings();

		final SharedPreferences pref = MyWorkoutsApp.instance.getAppPreferences();
		pref.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	/**
	 * Refreshes the visible page.
	 */
	public final Runnable uiUpdateRunnable = new Runnable() {
		// Time of the last once-per-second pass. Starting at 0 makes the first run always do the
		// updateValues pass.
		private long lastRefreshMillis = 0;

		@Override
		public void run() {
			// update stopwatch every 200 ms
			TachometerPagerFragment.refreshFragment(TachometerPagerFragment.this, true);
			// With runs 200 ms apart, roughly every fifth run passes, e.g. a pass at 1000 ms, then
			// the first tick at or after 2000 ms.
			if (System.currentTimeMillis() >= lastRefreshMillis + 1000) {
				// update every 1000 ms
				TachometerPagerFragment.refreshFragment(TachometerPagerFragment.this, false);
				lastRefreshMillis = System.currentTimeMillis();
			}
		}
	};

	public Timer timer;

	/**
	 * Only the page recorded as current is refreshed, and only while it is added, not hidden, has
	 * a view attached to a window (non-null window token) and is VISIBLE.
	 */
	public static void refreshFragment(TachometerPagerFragment f, boolean stopwatch) {
		final Fragment currentFragment = f.currentFragment;
		if (currentFragment != null && currentFragment.isAdded() && (!currentFragment.isHidden()) && currentFragment.getView() != null && currentFragment.getView().getWindowToken() != null && currentFragment.getView().getVisibility() == View.VISIBLE) {
			// Pages that are not WorkoutStateListener are skipped without error.
			if (currentFragment instanceof WorkoutStateListener) {
				if (stopwatch) {
					((WorkoutStateListener) currentFragment).updateStopwatch();
				} else {
					((WorkoutStateListener) currentFragment).updateValues();
				}
			}
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tachometer_viewpager, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		// prepare pager pages
		ArrayList<Integer> pages = new ArrayList<>(10);

		// The stopwatch page is always added first, so position 0 always holds it.
		pages.add(TabsAdapter.PAGE_W_S);

		if (workout.isCadenceEnabled() || workout.antEnvEnabled || workout.antHrmEnabled ||
				workout.antSdmEnabled || workout.bleHrmEnabled) {
			// One tachometer page if any of the listed sources is on.
			pages.add(TabsAdapter.PAGE_TACHOMETER);
		}

		if (workout.gpsEnabled) {
			pages.add(TabsAdapter.PAGE_MAP);
			pages.add(TabsAdapter.PAGE_LOCATION);
		}

		if (workout.isHrmEnabled()) {
			pages.add(TabsAdapter.PAGE_LIVE_HRM);
		}
		// Adds at most one cadence page: PAGE_LIVE_SNC when antSpd, antSnc or bleCad is on,
		// otherwise PAGE_LIVE_CAD. For example, isCadenceEnabled() true with none of those three
		// flags gives PAGE_LIVE_CAD.
		if ((workout.isCadenceEnabled() || workout.antSpdEnabled || workout.bleCadEnabled)) {
			if (workout.antSpdEnabled || workout.antSncEnabled || workout.bleCadEnabled) {
				pages.add(TabsAdapter.PAGE_LIVE_SNC);
			} else {
				pages.add(TabsAdapter.PAGE_LIVE_CAD);
			}
		}
		if (workout.antEnvEnabled) {
			pages.add(TabsAdapter.PAGE_ENV_SENSOR);
		}
		if (workout.pressureEnabled) {
			pages.add(TabsAdapter.PAGE_BAROMETER);
		}
		if (workout.antSdmEnabled) {
			pages.add(TabsAdapter.PAGE_LIVE_SDM);
		}

		final boolean impossibleToBuild = workout.gpsEnabled;

		// Position maps to page type, e.g. if only the GPS flag adds pages, pageList is [0, 2, 3].
		final int[] pageList = new int[pages.size()];
		for (int i = 0; i < pageList.length; i++) {
			pageList[i] = pages.get(i);
		}
		//noinspection ConstantConditions
		MwoViewPager pager = (MwoViewPager) view.findViewById(R.id.vpPager);
		//noinspection ConstantConditions
		adapter = new TabsAdapter(getChildFragmentManager(), pageList);
		pager.setAdapter(adapter);
		// Keeps up to two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);

		// bind tabs to pager
		//noinspection ConstantConditions
		final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		/*
		 * TabLayout click listener
		 */
		final TabLayout.OnTabSelectedListener viewPagerTabsListener = new TabLayout.OnTabSelectedListener() {
			@Override public void onTabSelected(TabLayout.Tab tab) {
				// Forwards tab selection so currentFragment and currentPage follow the tabs as
				// well.
				pageChangeListener.onPageSelected(tab.getPosition());
			}

			@Override public void onTabReselected(TabLayout.Tab tab) { }

			@Override public void onTabUnselected(TabLayout.Tab tab) { }
		};
		// prevent duplicate listener
		tabLayout.addOnTabSelectedListener(viewPagerTabsListener);
		TabLayoutHelper.bindTabLayout(tabLayout, pager, null);

		// restore current page
		if (savedInstanceState != null) {
			// Saved state takes precedence over the "RWF_STI" argument.
			currentPage = savedInstanceState.getInt(STATE_1);
		} else if (getArguments() != null) {
			// jumpToPage?
			final int jumpToPageType = getArguments().getInt("RWF_STI", -1);
			// The argument holds a page type, not a position. The loop maps it to a position, e.g.
			// type 3 in [0, 2, 3] gives currentPage 2. A type that is not present leaves
			// currentPage at -1.
			if (jumpToPageType >= 0) {
				for (int i = 0; i < pageList.length; i++) {
					if (pageList[i] == jumpToPageType) {
						currentPage = i;
						break;
					}
				}
			}
		}

		// restore currently selected page once the pager is laid out
		final ViewPager vpPager = (ViewPager) view.findViewById(R.id.vpPager);
		//noinspection ConstantConditions
		vpPager.post(() -> selectPage(vpPager));
	}

	/**
	 * Posted from onViewCreated so it runs once the pager is laid out. It calls the listener
	 * directly so currentFragment is set even when no page change is reported.
	 */
	public void selectPage(ViewPager vpPager) {
		if (currentPage >= 0) {
			vpPager.setCurrentItem(currentPage, false);
		}
		pageChangeListener.onPageSelected(currentPage >= 0 ? currentPage : 0);
	}

	/**
	 * Creates the fragment for each position from pageTypes and provides the matching tab icon.
	 */
	public static class TabsAdapter extends FragmentCachePagerAdapter implements TabLayoutHelper.TabIconProvider {
		/**
		 * Order of page types. Array keeps type of page at (view) position.
		 */
		public final int[] pageTypes;

		/**
		 * Each type value is also an index into tabIcons, so both orders must stay aligned.
		 */
		private static final int PAGE_W_S = 0;
		private static final int PAGE_TACHOMETER = 1;
		private static final int PAGE_MAP = 2;
		private static final int PAGE_LOCATION = 3;
		private static final int PAGE_LIVE_HRM = 4;
		private static final int PAGE_LIVE_SNC = 5;
		private static final int PAGE_LIVE_CAD = 6;
		private static final int PAGE_ENV_SENSOR = 7;
		private static final int PAGE_BAROMETER = 8;
		private static final int PAGE_LIVE_SDM = 9;
		private static final int PAGE_LIVE_LAPS = 10;

		// define icons for each type
		public static final int[] tabIcons = {
				R.drawable.ic_tab_start_stop,    // PAGE_W_S
				R.drawable.ic_tab_tachometer,    // PAGE_TACHOMETER
				R.drawable.ic_tab_map,           // PAGE_MAP
				R.drawable.ic_tab_my_location,   // PAGE_LOCATION
				R.drawable.ic_tab_hrm,           // PAGE_LIVE_HRM
				R.drawable.ic_tab_cad,           // PAGE_LIVE_SNC
				R.drawable.ic_tab_cad,           // PAGE_LIVE_CAD
				R.drawable.ic_tab_env,           // PAGE_ENV_SENSOR
				R.drawable.ic_tab_pressure,      // PAGE_BAROMETER
				R.drawable.ic_tab_run, // PAGE_LIVE_SDM
				R.drawable.ic_tab_linear_acc, // PAGE_LIVE_LAPS
		};

		public TabsAdapter(FragmentManager fragementManager, int[] pageTypes) {
			super(fragementManager);
			this.pageTypes = pageTypes;
		}

		@Override public int getIconResId(int position) {
			final int type = pageTypes[position];
			// A type beyond tabIcons yields 0, meaning no icon resource.
			return type < tabIcons.length ? tabIcons[type] : 0;
		}

		@Override public int getCount() {
			return pageTypes.length;
		}

		@Override public CharSequence getPageTitle(int position) {
			return StringUtils.concatInt("Page ", position);
		}

		/**
		 * Returns a new fragment on each call; a type with no case returns null.
		 */
		@Override public Fragment getItem(int position) {
			switch (pageTypes[position]) {
				case PAGE_W_S: {
					return new StopwatchFragment();
				}
				case PAGE_TACHOMETER: {
					final TachometerFragment tachometer = new TachometerFragment();
					tachometer.hideMenu = false;
					return tachometer;
				}
				case PAGE_MAP: {
					final MapsforgeNumbersFragment map = new MapsforgeNumbersFragment();
					map.sliderVisible = false;
					map.flingEnabled = true;
					map.flingVelocityThreshold = v.flingMinVelocity(MyWorkoutsApp.getAppContext());
					return map;
				}
				case PAGE_LOCATION: {
					return new LocationFragment();
				}
				case PAGE_LIVE_HRM: {
					return new LiveHrmFragment();
				}
				case PAGE_LIVE_SDM: {
					return new LiveSdmFragment();
				}
				case PAGE_LIVE_SNC: {
					return new LiveSncFragment();
				}
				case PAGE_LIVE_CAD: {
					return BaseHistogramFragment.newInstance(SensorType2.CAD);
				}
				case PAGE_ENV_SENSOR: {
					return new LiveEnvFragment();
				}
				case PAGE_BAROMETER: {
					return BaseHistogramFragment.newInstance(SensorType2.PRESSURE);
				}
				case PAGE_LIVE_LAPS: {
					return BaseHistogramFragment.newInstance(SensorType2.LINEAR_ACC);
				}
			}
			return null;
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 18121 triggers the activity callback's refresh. Any other result is
		// forwarded to every non-null child fragment.
		if (requestCode == 18121) {
			if (callback != null) {
				callback.refresh();
			}
		} else {
			for (Fragment f : getChildFragmentManager().getFragments()) {
				if (f != null) {
					f.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ActivityCallback) callback = (ActivityCallback) context;
	}

	@Override public void onResume() {
		super.onResume();

		// start sending updates to UI
		if (timer != null) {
			// Cancels any previous timer so two update loops never run at once.
			timer.cancel();
		}
		// Daemon thread named "uiUpd", first run immediately, then every 200 ms.
		timer = new Timer("uiUpd", true);
		timer.schedule(new UiUpdateTask(TachometerPagerFragment.this), 0, 200);
	}

	@Override public void onPause() {
		// stop UI updates
		if (timer != null) {
			timer.cancel();
		}
		// A cancelled Timer cannot schedule again, so onResume always creates a fresh one.
		timer = null;
		super.onPause();
	}

	@Override public void onSaveInstanceState(Bundle state) {
		// Only the selected page index is saved.
		state.putInt(STATE_1, currentPage);
	}

	@Override public void onStart() {
		super.onStart(); // always first
		MyWorkoutsApp.instance.initGraphicFactory();
		MyWorkoutsApp.instance.getAppPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override public void onStop() {
		// stop the collector service if no active session
		if (!WorkoutRecorder.instance.isActive()) {
			Context context = getActivity();
			if (context == null) {
				context = MyWorkoutsApp.getAppContext();
			}
			//noinspection ConstantConditions
			context.stopService(new Intent(context, DataCollectorService.class));

			// Resets the shared recorder to a not-started state with zero times and no session.
			final WorkoutRecorder recorder = WorkoutRecorder.instance;
			recorder.startTime = 0L;
			recorder.elapsedMs = 0L;
			recorder.state = Stopwatch.State.NOT_STARTED;
			recorder.session = null;
		}

		final SharedPreferences pref = MyWorkoutsApp.instance.getAppPreferences();
		// Pairs with the registration in onStart.
		pref.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onStop();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// use a marker to determine whether help exists.
		if (InfoActivity.htmlExists(getContext(), "help/running-workout-ZZZ")) {
			inflater.inflate(R.menu.help, menu);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_help) {
			final Intent infoIntent = InfoActivity.newIntent(getActivity(), "help/running-workout-ZZZ");
			startActivity(infoIntent);
			return true;
		}
		return false;
	}

	/**
	 * Implemented by the host activity; refresh runs on request code 18121.
	 */
	public interface ActivityCallback {
		void refresh();
	}

}
