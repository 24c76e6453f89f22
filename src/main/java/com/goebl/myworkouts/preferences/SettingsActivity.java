/*
 * Shows the settings category list and opens each category's fragment on top of it.
 * SettingsListFragment reports taps to settingsItemListener, which either starts another activity
 * or replaces the list with a category fragment pushed onto the back stack. In the second case it
 * records the position in selectedIndex; either way it sends an analytics event. Back and up pop
 * to the list while a category is open and close the activity otherwise. The open index and the
 * title are saved with the instance state, and pending preference changes are flushed on every
 * pause.
 */
package com.goebl.myworkouts.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsTracker;
import app.about.AppRateHelper;
import app.bluetooth.BleSettingsFragment;
import app.settings.AntSettingsFragment;
import app.settings.AudioFeedbackFragment;
import app.settings.BioSettingsFragment;
import app.settings.GeoSettingsFragment;
import app.settings.GoalSettingsFragment;
import app.settings.MapSettingsFragment;
import app.settings.SensorProfileListFragment;
import app.settings.SettingsListFragment;
import app.settings.SyncSettingsFragment;
import app.settings.UnitSettingsFragment;
import app.workout.support.AnalyticsEvent;
import app.quasalix.QuasaLixFragment;
import app.zones.WorkoutLevelsFragment;
import app.settings.sar.SarSettingsFragment;

import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.service.SavePreferenceChangesIntentService;
import com.goebl.myworkouts.setup.SetupWizardActivity;

import i.v.v;

import org.myworkouts.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Position of the open category, or -1 while the list is shown; it decides whether back and up
     * pop or finish, and is reset by popToSettingsList and whenever the back stack empties.
     */
    public int selectedIndex = -1;
    /**
     * Created on a fresh start and found by tag "settings" after recreation.
     */
    public SettingsListFragment settingsFragment;

    /**
     * Pops the back stack until it is empty; the pre-decremented watchdog allows at most nine
     * pops, for the values 9 down to 1. Index and title are reset afterwards even if entries
     * remain, but not when the loop returns early because the activity is finishing.
     */
    public final void popToSettingsList() {
        final FragmentManager fm = getSupportFragmentManager();
        int watchdog = 10;
        while (fm.getBackStackEntryCount() > 0 && --watchdog > 0) {
            if (isFinishing()) {
                // no fragment transactions once the activity is finishing
                return;
            }
            // popBackStackImmediate runs the pop at once, so the count in the loop condition is
            // current on each check.
            fm.popBackStackImmediate();
        }
        selectedIndex = -1;
        setTitle(R.string.appbar_title_settings);
    }

    @Override
    public void onBackPressed() {
        // With a category open, back returns to the list instead of leaving the activity.
        if (selectedIndex >= 0) {
            popToSettingsList();
        } else {
            // With the list shown, the default back handling closes the activity.
            super.onBackPressed();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // enable back button
        }

        FragmentManager fm = getSupportFragmentManager();

        // On a fresh start the list fragment is created; after recreation the saved index is read
        // back and the list is found by its tag.
        if (savedInstanceState == null) {
            settingsFragment = new SettingsListFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.content_main, settingsFragment, "settings");
            transaction.commit();
        } else {
            selectedIndex = savedInstanceState.getInt(STATE_SELECTED_SETTINGS_INDEX, -1);
            settingsFragment = (SettingsListFragment) fm.findFragmentByTag("settings");
        }

        // Set on every creation, for a new and a restored fragment alike.
        settingsFragment.listener = settingsItemListener;
        // The saved category is reopened without animation unless the fragment manager already
        // restored it, in which case only its title is set again.
        if (selectedIndex >= 0) {
            // selectedIndex is non-negative here only after a restore, so savedInstanceState is
            // non-null in the else branch.
            if (fm.getBackStackEntryCount() == 0) {
                settingsItemListener.onSettingSelected(selectedIndex, false);
            } else {
                setTitle(savedInstanceState.getCharSequence(STATE_SELECTED_SETTINGS_TITLE));
            }
        }

        // Keeps selectedIndex in step when entries leave the stack by other means, such as the
        // fragment manager's own back handling.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                selectedIndex = -1; // back to categories
            }
        });

        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Settings);

        new AppRateHelper(this).maybeShowPrompt(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_main, menu);

        // The settings menu and the app-info menu are inflated into the same menu.
        getMenuInflater().inflate(R.menu.menu_open_app_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up behaves like back: it pops to the list while a category is open and finishes
            // otherwise.
            if (selectedIndex >= 0) {
                popToSettingsList();
            } else {
                finish();
            }
            return true;
        } else if (id == R.id.action_diagnosis) {
            startActivity(new Intent(this, DiagnosisActivity.class));
            return true;
        } else if (id == R.id.open_app_info) {
            // Opens the system app-details screen for this package.
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
        // Pending preference changes are flushed each time the activity pauses.
        SavePreferenceChangesIntentService.flushPreferenceChanges();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // The index and the current title are saved so onCreate can reopen the category or restore
        // its title.
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_SETTINGS_INDEX, selectedIndex);
        outState.putCharSequence(STATE_SELECTED_SETTINGS_TITLE, getTitle());
    }

    /**
     * Maps list positions 0 to 15 to settings screens. Positions 0 and 15 start other activities
     * and leave selectedIndex unchanged; the rest go through showFragment and then store the
     * position. A position outside this range matches no case, so only sendEvent runs, with event
     * still null, just as for position 15.
     */
    public final SettingsListFragment.SettingSelectionListener settingsItemListener = new SettingsListFragment.SettingSelectionListener() {

        // Obtained once when the activity instance is built, and used for every transaction in
        // showFragment.
        public final FragmentManager fragmentManager = SettingsActivity.this.getSupportFragmentManager();

        // onCreate passes false for animate when it reopens a saved category.
        @Override public void onSettingSelected(int index, boolean animate) {
            AnalyticsEvent event = null;
            Fragment fragment;
            switch (index) {
                case 0:
                    // help
                    event = AnalyticsEvent.SettingsHelp;
                    startActivity(InfoActivity.newIntent(SettingsActivity.this, "help/settings"));
                    break;
                case 1:
                    fragment = new GoalSettingsFragment();
                    showFragment(fragment, "goals", R.string.appbar_title_settings_goals, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsGoals;
                    break;
                case 2:
                    // audio
                    event = AnalyticsEvent.SettingsSound;
                    fragment = new AudioFeedbackFragment();
                    Bundle audioArgs = new Bundle();
                    // Cases 2 and 3 share AudioFeedbackFragment; the flag is true for the sound
                    // entry and false for the speech entry, and the tags "audio" and "voice" keep
                    // them apart.
                    audioArgs.putBoolean("ARG_SOUND_SETTINGS", true);
                    fragment.setArguments(audioArgs);
                    showFragment(fragment, "audio", R.string.activity_title_audio_feedback_settings, animate);
                    selectedIndex = index;
                    break;
                case 3:
                    // speech
                    event = AnalyticsEvent.SettingsSpeech;
                    fragment = new AudioFeedbackFragment();
                    Bundle voiceArgs = new Bundle();
                    voiceArgs.putBoolean("ARG_SOUND_SETTINGS", false);
                    fragment.setArguments(voiceArgs);
                    showFragment(fragment, "voice", R.string.activity_title_voice_feedback_settings, animate);
                    selectedIndex = index;
                    break;
                case 4:
                    fragment = new BioSettingsFragment();
                    showFragment(fragment, "bio", R.string.appbar_title_settings_bio, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsBio;
                    break;
                case 5:
                    // workout levels
                    fragment = new WorkoutLevelsFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("ARG_EDIT_MODE", true);
                    fragment.setArguments(args);
                    showFragment(fragment, "levels", R.string.appbar_title_settings_levels, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsWoLevels;
                    break;
                case 6:
                    fragment = new QuasaLixFragment();
                    showFragment(fragment, "types", R.string.appbar_title_settings_types, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsWoTypes;
                    break;
                case 7:
                    // geo
                    fragment = new GeoSettingsFragment();
                    Bundle geoArgs = new Bundle();
                    // ARG_QUICK is false for every category opened from this list.
                    geoArgs.putBoolean("ARG_QUICK", false);
                    fragment.setArguments(geoArgs);
                    showFragment(fragment, "geo", R.string.appbar_title_settings_geo, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsGeo;
                    break;
                case 8:
                    fragment = new MapSettingsFragment();
                    showFragment(fragment, "map", R.string.appbar_title_settings_map, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsMap;
                    break;
                // When v.hasBluetoothLe is false, only an alert is shown, and both selectedIndex and event
                // stay unchanged.
                case 9:
                    // ble
                    if (v.hasBluetoothLe(SettingsActivity.this)) {
                        fragment = new BleSettingsFragment();
                        Bundle bleArgs = new Bundle();
                        bleArgs.putBoolean("ARG_QUICK", false);
                        fragment.setArguments(bleArgs);
                        showFragment(fragment, "ble", R.string.appbar_title_settings_ble, animate);
                        selectedIndex = index;
                        event = AnalyticsEvent.SettingsBle;
                    } else {
                        Log.w("acme-SA", "show alert ble not sup");
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(R.string.alert_ble_not_supported_title)
                                .setMessage(R.string.alert_ble_not_supported_message)
                                .setPositiveButton(android.R.string.ok,
                                        (dialog, which) -> v.dismissDialog(dialog, SettingsActivity.this));

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
                case 10:
                    fragment = new AntSettingsFragment();
                    Bundle antArgs = new Bundle();
                    antArgs.putBoolean("ARG_QUICK", false);
                    fragment.setArguments(antArgs);
                    showFragment(fragment, "ant", R.string.appbar_title_settings_ant,animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsAnt;
                    break;
                case 11:
                    fragment = new SensorProfileListFragment();
                    Bundle profilesArgs = new Bundle();
                    profilesArgs.putBoolean("ARG_EDIT_MODE", true);
                    fragment.setArguments(profilesArgs);
                    showFragment(fragment, "sensprof", R.string.appbar_title_settings_sensor_profiles, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsSensProf;
                    break;
                case 12:
                    fragment = new UnitSettingsFragment();
                    showFragment(fragment, "unit", R.string.appbar_title_settings_unit, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsUnit;
                    break;

                case 13:
                    // sync
                    event = AnalyticsEvent.SettingsSync;
                    fragment = new SyncSettingsFragment();
                    showFragment(fragment, "sync", R.string.activity_title_sync_prefs, animate);
                    selectedIndex = index;
                    break;
                case 14:
                    fragment = new SarSettingsFragment();
                    Bundle sarArgs = new Bundle();
                    sarArgs.putBoolean("ARG_QUICK", false);
                    fragment.setArguments(sarArgs);
                    showFragment(fragment, "sar", R.string.appbar_title_settings_sar, animate);
                    selectedIndex = index;
                    event = AnalyticsEvent.SettingsSar;
                    break;

                case 15:
                    // setup wizard
                    Intent intent = new Intent(SettingsActivity.this, SetupWizardActivity.class);
                    // The setup wizard is started for a result with request code 444;
                    // selectedIndex stays unchanged and event stays null.
                    startActivityForResult(intent, 444);
                    break;
            }

            // Sent for every position, including those that leave event null.
            AnalyticsTracker.getInstance().sendEvent(event);
        }

        // Builds the tag from the name, so "goals" becomes "settings_goals", and uses it both as
        // the fragment tag and as the back stack entry name. Both branches replace the container
        // and push onto the back stack; animate only adds slide animations for enter and exit and
        // their reverse on pop. The title is set at once, not when the commit runs.
        public final void showFragment(Fragment fragment, String argName, int titleResId, boolean animate) {
            String fragmentContainer = "settings_" + argName;
            if (animate) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.content_main, fragment, fragmentContainer);
                transaction.addToBackStack(fragmentContainer);
                transaction.commit();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_main, fragment, fragmentContainer);
                transaction.addToBackStack(fragmentContainer);
                transaction.commit();
            }
            SettingsActivity.this.setTitle(titleResId);
        }
    };

    /**
     * Bundle key for selectedIndex.
     */
    private static final String STATE_SELECTED_SETTINGS_INDEX = "STATE_SELECTED_SETTINGS_INDEX";

    /**
     * Bundle key for the title of the shown category.
     */
    private static final String STATE_SELECTED_SETTINGS_TITLE = "STATE_SELECTED_SETTINGS_TITLE";

}
