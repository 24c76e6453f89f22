/*
 * Shows the pre-workout options as a tabbed pager and, when the start button is tapped, checks
 * location permission, GPS, Bluetooth and sensor pairing before starting a recording. TabAdapter
 * maps visible page positions to fixed tab type ids (0 edit, 1 location, 2 Bluetooth, 3 ANT, 4
 * SAR), so optional tabs can be left out while callers still address tabs by type id through
 * getPositionForId. onStartClicked runs its checks in order. The first check that fails shows a
 * toast, a permission request or a dialog and may jump to the tab that fixes it. Only when all
 * pass does it read the edit page, reset the shared WorkoutRecorder singleton, set RESULT_OK and
 * finish.
 */
package com.goebl.myworkouts.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import app.ui.base.FragmentCachePagerAdapter;
import app.settings.sar.SarSettingsFragment;
import app.workout.support.AnalyticsEvent;
import app.base.EditWorkoutFragment;
import app.bluetooth.BleSettingsFragment;
import app.data.Stopwatch;
import app.data.WorkoutInit;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.data.SessionSensors;
import app.settings.AntSettingsFragment;
import app.settings.GeoSettingsFragment;
import app.datepicker.TabLayoutHelper;



import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.preferences.SettingsActivity;
import com.goebl.myworkouts.service.SavePreferenceChangesIntentService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class StartWorkoutOptionsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
	private static final String TAG = "demo-RWOA";

	/**
	 * Kept as a field so onStartClicked can switch pages after a check fails.
	 */
	public ViewPager viewPager;

	public static class TabAdapter extends FragmentCachePagerAdapter implements TabLayoutHelper.TabIconProvider {
		public static final int[] TAB_ICONS = new int[] {
				R.drawable.ic_tab_edit_options,
				R.drawable.ic_tab_my_location,
				R.drawable.ic_tab_bluetooth,
				R.drawable.ic_tab_zalreto,
				R.drawable.ic_tab_sar,
		};

		/**
		 * Keys are page positions, appended in ascending order; values are tab type ids that index
		 * TAB_ICONS and select the case in getItem.
		 */
		public final SparseIntArray tabPositions;
		public final int pageCount;

		/**
		 * Example: BLE true, ANT false, SAR false gives {0→0, 1→1, 2→2} and pageCount 3. With ANT
		 * but no BLE, the ANT tab gets position 2 and type 3.
		 */
		public TabAdapter(FragmentManager fm, boolean includeBleTab, boolean includeAntTab, boolean includeSarTab) {
			super(fm);
			this.tabPositions = new SparseIntArray();
			this.tabPositions.append(0, 0);
			this.tabPositions.append(1, 1);
			int count = 2;
			if (includeBleTab) {
				this.tabPositions.append(2, 2);
				count++;
			}
			if (includeAntTab) {
				this.tabPositions.append(count, 3);
				count++;
			}
			if (includeSarTab) {
				this.tabPositions.append(count, 4);
				count++;
			}
			pageCount = count;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			Bundle args;
			// SparseIntArray.get returns 0 for a missing key, so an unknown position yields type 0
			// rather than reaching the default branch.
			int tabType = this.tabPositions.get(position);
			switch (tabType) {
			case 0:
				fragment = EditWorkoutFragment.newInstance(EditWorkoutFragment.Mode.START_WO);
				args = null;
				break;
			case 1:
				fragment = new GeoSettingsFragment();
				args = new Bundle();
				args.putBoolean("ARG_QUICK", true);
				break;
			case 2:
				fragment = new BleSettingsFragment();
				args = new Bundle();
				args.putBoolean("ARG_QUICK", true);
				break;
			case 3:
				fragment = new AntSettingsFragment();
				args = new Bundle();
				args.putBoolean("ARG_QUICK", true);
				break;
			case 4:
				fragment = new SarSettingsFragment();
				args = new Bundle();
				args.putBoolean("ARG_QUICK", true);
				break;
			default:
				throw new IllegalStateException("demo-RWOA-MPA-gI");
			}
			// Only the settings pages get ARG_QUICK=true; the edit page is configured through its
			// newInstance mode instead.
			if (args != null) {
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public int getIconResId(int position) {
			int tabType = this.tabPositions.get(position);
			// A type id past the end of the icon table gives 0, meaning no icon.
			return tabType < TAB_ICONS.length ? TAB_ICONS[tabType] : 0;
		}

		/**
		 * Inverse lookup from type id to page position. Precondition: the id must belong to an
		 * included tab, because indexOfValue returns -1 otherwise.
		 */
		public int getPositionForId(int id) {
			return this.tabPositions.keyAt(this.tabPositions.indexOfValue(id));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// forward the result to all fragments of the pager
		FragmentManager manager = getSupportFragmentManager();
		for (Fragment fragment : manager.getFragments()) {
			// The fragment list can hold null slots, hence the check before forwarding.
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions then calls back onPermissionsGranted or onPermissionsDenied on this
		// activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> parameter) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> parameter) {
		int n = parameter.size();
		// The app-settings dialog is shown only when a permission is permanently denied; an
		// ordinary denial shows nothing here.
		if (PermissionHelper.newInstance(this).somePermissionPermanentlyDenied(parameter)) {
			ArrayList<String> descriptions = new ArrayList<>(2);
			boolean gpsPermission = DeviceInfo.hasLocationPermission(parameter);
			boolean maybeSmsPermission = parameter.contains(Manifest.permission.SEND_SMS);
			if (gpsPermission) {
				descriptions.add(DeviceInfo.getLocationPermissionHint(
						this, R.string.maps_warning_gps_not_granted_consequences));
			}
			if (maybeSmsPermission) {
				descriptions.add(getString(R.string.warning_permission_sms_not_granted_consequences));
			}
			// The settings hint is added last, so the dialog text reads: location hint, then SMS
			// hint, then settings hint, separated by blank lines.
			descriptions.add(getString(R.string.open_app_settings_to_modify_permissions));
			String rationale = v.join(descriptions, "\n\n");

			String rationaleMessage = TextUtils.isEmpty(rationale) ?
					getString(pub.devrel.easypermissions.R.string.rationale_ask_again) : rationale;
			AppSettingsDialog settingsDialog = new AppSettingsDialog.Builder(this)
					.setRationale(rationaleMessage)
					.build();
			settingsDialog.show();
		}
	}

	/**
	 * Returns null, which onStartClicked treats as no pending tab; it then goes on to the
	 * Bluetooth checks.
	 */
	public final Integer getPendingTab() {
		return null;
	}

	@Override
	@SuppressLint("ObsoleteSdkInt")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_wo_options_viewpager);
		// Runs before the pager creates its fragments, so pending preference writes are flushed
		// before those pages are built.
		SavePreferenceChangesIntentService.flushPreferenceChanges();

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// Enable the Up button
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Get the ViewPager and set its PagerAdapter so that it can display items
		this.viewPager = findViewById(R.id.vpPager);
		// The BLE tab is always present and the SAR tab never is. The ANT tab depends on the
		// device check, which shifts no other type id because lookups go through getPositionForId.
		final TabAdapter adapter = new TabAdapter(getSupportFragmentManager(),
				/*includeBleTab:*/true,
				/*includeAntTab:*/v.hasAntRadioService(this),
				/*includeSarTab:*/ false
		);
		viewPager.setAdapter(adapter);
		// A limit of 5 keeps every page (at most five) instantiated; onStartClicked later reads
		// the edit page from adapter.fragments by position.
		viewPager.setOffscreenPageLimit(5);

		TabLayout tabLayout = findViewById(R.id.tabLayout);
		AppBarLayout uiAppBar = findViewById(R.id.appBarLayout);
		TabLayoutHelper.bindTabLayout(tabLayout, this.viewPager, uiAppBar);

		final Button btn = findViewById(R.id.btnOK);
		// When the layout has no OK button the method returns early, which also skips the
		// analytics event.
		if (btn == null) {
			Log.w(TAG, "btnOK null");
			return;
		}

		btn.setText(R.string.btn_start_motivational);
		btn.setOnClickListener((final View v) -> onStartClicked(adapter, v));

		AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.StartWorkout);
	}

	/**
	 * gotoPage works as a three-way flag. null means continue, -1 means a permission request is in
	 * flight so stay on the current page, and 0 or more is a tab type id to show.
	 */
	public void onStartClicked(final TabAdapter adapter, final View view) {
		final WorkoutPrefs woPrefs = MyWorkoutsApp.instance.createSettings();
		final boolean gpsRequired = woPrefs.gpsEnabled;

		Integer gotoPage;
		if (gpsRequired) {
			String[] locationPermissions = DeviceInfo.getLocationPermissions();
			// When location permission is missing, it asks with request code 3107 and stops; the
			// answer arrives through onRequestPermissionsResult.
			if (!EasyPermissions.hasPermissions(this, locationPermissions)) {
				String rationale = DeviceInfo.getLocationPermissionHint(
						this, R.string.start_workout_after_granting_permission_gps);
				PermissionHelper<?> helper = PermissionHelper.newInstance(this);
				String rationaleMessage = (rationale == null)
						? helper.getContext().getString(pub.devrel.easypermissions.R.string.rationale_ask) : rationale;
				String positiveButton = helper.getContext().getString(android.R.string.ok);
				String negativeButton = helper.getContext().getString(android.R.string.cancel);
				PermissionRequest request = new PermissionRequest.Builder(this, 3107, locationPermissions)
						.setRationale(rationaleMessage)
						.setPositiveButtonText(positiveButton)
						.setNegativeButtonText(negativeButton)
						.setTheme(-1)
						.build();
				EasyPermissions.requestPermissions(request);
				// -1 tells the check below to return without moving the pager.
				gotoPage = -1;
			}
			else {
				boolean gpsEnabled = false;
				try {
					LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if (locationMgr != null) {
						gpsEnabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
					}
					if (!gpsEnabled) { // fall back to the location mode setting
						boolean isHigh = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) ==
								Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
						gpsEnabled = isHigh;
					}
				}
				catch (Exception e) {
					// If reading the secure setting throws, the GPS provider state alone decides.
					Log.w(TAG, "isGpsEnabled failed e="+e);
					LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if (locationMgr != null) {
						gpsEnabled = locationMgr.isProviderEnabled (LocationManager.GPS_PROVIDER);
					}
				}
				if (gpsEnabled) {
					gotoPage = null;
				}
				else  { // kein GPS
					Toast.makeText(this, R.string.gps_not_enabled_start_workout, Toast.LENGTH_LONG).show();
					// 1 is the location tab's type id, turned into a page position below.
					gotoPage = 1; // GPS
				}
			}
		}
		else {
			// no problems
			gotoPage = null;
		}

		if (gotoPage != null) { // permission missing or GPS disabled
			// Only non-negative values are tab type ids; -1 just aborts the start.
			if (gotoPage >= 0) {
				this.viewPager.setCurrentItem(adapter.getPositionForId(gotoPage));
			}
			return;
		}

		Integer tab = getPendingTab();
		if (tab != null) {
			if (tab >= 0) {
				this.viewPager.setCurrentItem(adapter.getPositionForId(tab));
			}
			return;
		}

		// When any BLE sensor is enabled, the Bluetooth adapter must exist and be switched on.
		final boolean bleRequired = woPrefs.hasBleSensorEnabled();
		boolean condition;
		if (bleRequired) {
			BluetoothAdapter bleAdapter = null;
			try {
				BluetoothManager bleMgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
				if (bleMgr == null) {
					Log.e("demo-BleU", "Unable to initialize BluetoothManager");
				} else {
					bleAdapter = bleMgr.getAdapter();
					if (bleAdapter == null) {
						Log.e("demo-BleU", "Unable to obtain a BluetoothAdapter");
					}
				}
			}
			catch (Exception ex) {
				Log.e("demo-BleU", "error getting BleAdapter e="+ex, ex);
				bleAdapter = null;
			}
			// A missing manager or adapter counts as Bluetooth being off.
			boolean bleEnabled = bleAdapter != null && bleAdapter.isEnabled();

			if (bleEnabled) {
				condition = true;
			} else {
				Toast.makeText(this, R.string.ble_not_enabled_start_workout, Toast.LENGTH_LONG).show();
				condition = false;
			}
		}
		else {
			condition = true;
		}
		if (condition) {
			// Checks run in order (HRM paired, cadence paired, then BLE and ANT heart-rate
			// monitors both on), and only the first failure shows a toast.
			if (woPrefs.bleHrmEnabled && v.isEmpty(woPrefs.bleHrmDevice)) {
				condition = false;
				Toast.makeText(this, R.string.ble_hrm_not_paired_start_workout, Toast.LENGTH_LONG).show();
			}
			else if (woPrefs.bleCadEnabled && v.isEmpty(woPrefs.bleCadDevice)) {
				condition = false;
				Toast.makeText(this, R.string.ble_cad_not_paired_start_workout, Toast.LENGTH_LONG).show();
			}
			else if (woPrefs.bleHrmEnabled && woPrefs.antHrmEnabled && v.hasAntRadioService(this)) {
				condition = false;
				Toast.makeText(this, R.string.ble_ant_ant_hrm_active, Toast.LENGTH_LONG).show();
			}
		}

		if (!condition) {
			// Every Bluetooth or pairing failure opens type 2, the Bluetooth tab, which the
			// constructor call above always includes.
			this.viewPager.setCurrentItem(adapter.getPositionForId(2));
			return;
		}

		if (condition) {
			// Any enabled data source lets the start go ahead; otherwise the user is asked to
			// confirm a stopwatch-only workout.
			if ((v.hasAntRadioService(this) && (woPrefs.hasAnySensorEnabled() || woPrefs.antSdmEnabled || woPrefs.antEnvEnabled
					|| woPrefs.antHrmEnabled || woPrefs.antSpdEnabled || woPrefs.antSncEnabled || woPrefs.antEnvEnabled))
					|| (woPrefs.hasBleSensorEnabled() && (woPrefs.bleCadEnabled || woPrefs.bleHrmEnabled))
					|| woPrefs.gpsEnabled || woPrefs.pressureEnabled) {
				condition = true;
			}
			else {
				SharedPreferences actPrefs = getPreferences(MODE_PRIVATE);
				// An activity-private flag. Once the user answers yes, later starts with no
				// sensors skip the dialog and proceed.
				final boolean suppressAlert = actPrefs.getBoolean("pref_suppress_sw_only", false);
				if (!suppressAlert) {
					// The yes button only stores the suppression flag, and the no button does
					// nothing. Neither one starts the workout.
					DialogInterface.OnClickListener yesnoAction = (DialogInterface dialog, int which) -> {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// yes
							actPrefs.edit().putBoolean("pref_suppress_sw_only", true).apply();
						}
					};
					Log.w(TAG, "show alert no sensors");
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setMessage(R.string.alert_text_really_use_as_stopwatch_only);
					builder.setIcon(R.drawable.ic_warning);
					builder.setCancelable(false)
							.setNegativeButton(R.string.no, yesnoAction)
							.setPositiveButton(R.string.yes, yesnoAction)
							.create()
							.show();
					// The start is aborted while the dialog is open. After a yes, the next tap
					// finds the flag set and proceeds.
					condition = false;
				} else {
					condition = true;
				}
			}
		}

		if (condition) {
			// Type 0 is the edit page. Its settings and fields are saved before its workout is
			// read into the WorkoutInit.
			EditWorkoutFragment woPage = (EditWorkoutFragment) adapter.fragments.get(adapter.getPositionForId(0));
			woPage.saveSettings();
			woPage.saveFields();

			WorkoutInit woInit = new WorkoutInit();
			assert woPage.workout != null;
			woInit.level = woPage.workout.level;
			woInit.note = woPage.workout.note;
			woInit.type = woPage.workout.type;
			woInit.zones = woPage.workout.intervals;
			woPage.applyHrRange(woInit, woPage.useIndividualHr);

			// After this line zones hold the app's workout-level heart-rate values, replacing the
			// intervals assigned above.
			woInit.zones = MyWorkoutsApp.instance.getWorkoutLevels().getHrTilValues();

			Log.i(TAG, "initializing RW w/ " + woInit);
			WorkoutRecorder recorder = WorkoutRecorder.instance;
			// Resets time, elapsed time and state and attaches a new session before notifying, so
			// listeners see a consistent not-started recorder.
			recorder.startTime = 0L;
			recorder.elapsedMs = 0L;
			recorder.state = Stopwatch.State.NOT_STARTED;
			recorder.session = new SessionSensors(woPrefs, woInit);
			WorkoutRecorder.instance.notifyStateChanged();
			// RESULT_OK tells the calling screen that a session was prepared.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		// The help item appears only when the help page exists.
		if (InfoActivity.htmlExists(this, "help/start-workout")) {
			getMenuInflater().inflate(R.menu.help, menu);
		}
		getMenuInflater().inflate(R.menu.main, menu);
		getMenuInflater().inflate(R.menu.menu_open_app_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		else if (itemId == R.id.action_help) {
			startActivity(InfoActivity.newIntent(this, "help/start-workout"));
			return true;
		}
		else if (itemId == R.id.open_app_info) {
			// Opens the system app-details screen for this package.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
					.setData(Uri.fromParts(
							"package",
							this.getPackageName(),
							null));
			startActivity(intent);
			return true;
		}

		// The remaining ids are handled here; unknown ids fall through to the superclass.
		switch (item.getItemId()) {
			case R.id.action_settings:
				this.startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_diagnosis:
				this.startActivity(new Intent(this, DiagnosisActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
