/*
 * Drives the launcher through Robolectric: first start with terms and birth date, the home
 * statistics, starting and stopping a workout, the settings hub, goals with their daily reminder,
 * the setup wizard and the drawer. Each step clicks real views or menu items, then takes the next
 * started activity or service from the shadows and builds it with Robolectric. Activity results go
 * back to MainActivity through LauncherSteps.returnTo. Several tests share the static helpers
 * storeWorkout, startWorkout and openSettings. Main-looper idling or TestWait.until covers screens
 * that update later.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.base.StatisticsFragment;
import app.base.TachometerPagerFragment;
import app.base.WorkoutListFragment;
import app.bluetooth.BleSettingsFragment;
import app.data.Stopwatch;
import app.data.Workout;
import app.data.WorkoutRecorder;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.Workouts;
import app.quasalix.QuasaLixFragment;
import app.settings.AntSettingsFragment;
import app.settings.AudioFeedbackFragment;
import app.settings.BioSettingsFragment;
import app.settings.GeoSettingsFragment;
import app.settings.GoalSettingsFragment;
import app.settings.MapSettingsFragment;
import app.settings.SensorProfileListFragment;
import app.settings.SyncSettingsFragment;
import app.settings.UnitSettingsFragment;
import app.settings.sar.SarSettingsFragment;
import app.setup.SetupActivitiesFragment;
import app.setup.SetupBiologicalValuesFragment;
import app.setup.SetupFinishedFragment;
import app.setup.SetupHeartRateFragment;
import app.setup.SetupHintsIntroFragment;
import app.setup.SetupMapsFragment;
import app.setup.SetupMeasureFragment;
import app.setup.SetupStartFragment;
import app.zones.WorkoutLevelsFragment;

import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.AboutActivity;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.activities.MainActivity;
import com.goebl.myworkouts.activities.SaveStoppedWorkoutActivity;
import com.goebl.myworkouts.activities.StartWorkoutOptionsActivity;
import com.goebl.myworkouts.goals.AlarmReceiver;
import com.goebl.myworkouts.goals.AlarmTaskService;
import com.goebl.myworkouts.preferences.SettingsActivity;
import com.goebl.myworkouts.service.DataCollectorService;
import com.goebl.myworkouts.service.GpsTrackingService;
import com.goebl.myworkouts.setup.SetupWizardActivity;
import com.goebl.myworkouts.special.SpecialActivity;
import com.goebl.myworkouts.statistics.StatisticsActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The launcher and its hub: first start, home statistics, start and stop, settings, goals. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    /**
     * Runs before each test, so every test begins from the state LauncherSteps.newProcess sets up.
     */
    @Before
    public void setUp() {
        LauncherSteps.newProcess();
    }

    @Test
    public void firstStart() {
        ActivityController<MainActivity> main = LauncherSteps.launch();
        // peek reads the terms request without taking it off the queue of started activities.
        ShadowActivity.IntentForResult terms = shadowOf(main.get()).peekNextStartedActivityForResult();
        assertEquals("legal/accept-tos-fresh-install", terms.intent.getStringExtra("htmlResource"));
        LauncherSteps.acceptTerms(main);
        // The accepted terms version is kept in MainActivity's own private preferences, not in the
        // app preferences.
        assertEquals(1000, main.get().getPreferences(Context.MODE_PRIVATE).getInt("lastAcceptedTosVersion", 0));

        Calendar dob = Calendar.getInstance();
        // Calendar months start at 0, so MAY appears as 05 in the stored yyyy.MM.dd text.
        dob.set(1990, Calendar.MAY, 20);
        LauncherSteps.enterBirthDate(dob);
        assertEquals("1990.05.20", MyWorkoutsApp.instance.getAppPreferences().getString("bioDateOfBirth", null));
        // After the birth date, the launcher asks for the setup wizard for a result and records
        // that it told the user about settings.
        ShadowActivity.IntentForResult wizard = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SetupWizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertTrue(main.get().getPreferences(Context.MODE_PRIVATE).getBoolean("instructedAboutSettings", false));
        // Drains pending main-looper work before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A workout of the given level and minutes, done some days ago, stored as the app stores it. */
    static void storeWorkout(double daysAgo, int minutes, int level) {
        Workout w = new Workout();
        w.type = "RUN";
        w.level = level;
        // daysAgo is scaled as a double and then cast, so 2 days = 172,800,000 ms and 0.5 day =
        // 43,200,000 ms.
        w.execDate = System.currentTimeMillis() - (long) (daysAgo * 24 * 3600 * 1000);
        // 30 minutes = 1,800,000 ms.
        w.duration = minutes * 60_000L;
        w.note = "";
        // Inserted through WorkoutDao on the app's content resolver.
        new WorkoutDao(MyWorkoutsApp.instance.getContentResolver()).insert(w);
    }

    /**
     * Text of one statistics cell on the home screen.
     */
    private static String cell(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeDashboardShowsWeekStatistics() throws Exception {
        // Two workouts: one inside the 7-day window, and one 40 days ago that falls only inside
        // the year.
        storeWorkout(2, 30, 2);
        storeWorkout(40, 60, 3);
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        StatisticsFragment home = (StatisticsFragment)
                main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertNotNull(home);
        // Waits until the statistics have filled in before any cell is read.
        TestWait.until(() -> "1".equals(cell(main.get(), R.id.tvValue1_1)));
        assertEquals("7 days", cell(main.get(), R.id.header1));
        // Only the 30-minute workout counts for 7 days, shown as hours:minutes.
        assertEquals("0:30", cell(main.get(), R.id.tvValue2_1));      // 7 days
        // The year column counts both workouts.
        assertEquals("2", cell(main.get(), R.id.tvValue1_3));         // 1 year
        assertEquals(View.VISIBLE, home.chartView.getVisibility());
        assertEquals(18, home.chartView.getChartData().length);       // 18 weeks in portrait

        storeWorkout(1, 45, 2);                                       // a workout is added
        // The home screen updates without a relaunch: 30 + 45 = 75 minutes, shown as 1:15.
        TestWait.until(() -> "2".equals(cell(main.get(), R.id.tvValue1_1)));
        assertEquals("1:15", cell(main.get(), R.id.tvValue2_1));
    }

    /** From the home screen's start button through the start options into a recording. */
    static ActivityController<MainActivity> startWorkout() {
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        // The start button asks for the options screen for a result instead of recording at once.
        main.get().findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult options = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(StartWorkoutOptionsActivity.class.getName(), options.intent.getComponent().getClassName());
        // The options activity is built by the test from the captured intent.
        StartWorkoutOptionsActivity start =
                Robolectric.buildActivity(StartWorkoutOptionsActivity.class, options.intent).setup().get();
        start.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // Hands the options' RESULT_OK back to MainActivity, which then starts the recording.
        LauncherSteps.returnTo(main, options.intent, start);
        return main;
    }

    @Test
    @Config(shadows = RecordingJobsTest.TargetQLocationManager.class)
    public void startWorkout_collectorAndPager() {
        // For GPS, the test grants both location permissions, enables the GPS provider and sets
        // the gpsEnabled preference.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();

        ActivityController<MainActivity> main = startWorkout();
        // A started recording leaves a session on WorkoutRecorder's instance, the pager fragment
        // on screen and the title Workout.
        assertNotNull(WorkoutRecorder.instance.session);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof TachometerPagerFragment);
        assertEquals("Workout", main.get().getTitle().toString());
        // The recording starts DataCollectorService, and its intent is reused below to build the
        // service.
        Intent collect = shadowOf(app).getNextStartedService();
        assertEquals(DataCollectorService.class.getName(), collect.getComponent().getClassName());

        GpsTrackingService gps = Robolectric.buildService(GpsTrackingService.class).create().get();
        // bindService for GpsTrackingService is answered with this instance's binder, so the
        // collector binds to exactly this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpsTrackingService.class), gps.binder);
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<DataCollectorService> collector =
                Robolectric.buildService(DataCollectorService.class, collect).create().startCommand(0, 1);
        Notification ntf = shadowOf(collector.get()).getLastForegroundNotification();
        // The collector runs in the foreground under notification id 1.
        assertEquals(1, shadowOf(collector.get()).getLastForegroundNotificationId());
        assertEquals("Workout running", shadowOf(ntf).getContentTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // sensors start after 100 ms
        // The binding is checked only after the delayed sensor start, and the collector then holds
        // the same GPS service instance.
        assertTrue(collector.get().gpsBound);
        assertTrue(gps == collector.get().gpsService);
        // Destroys the collector at the end of the test.
        collector.destroy();
    }

    @Test
    public void stopWorkout_savedAndBackHome() throws Exception {
        // Pressure recording is turned on for this run.
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("pressureEnabled", true).commit();
        ActivityController<MainActivity> main = startWorkout();
        View stop = main.get().findViewById(R.id.layout_stop_workout);
        stop.performLongClick();                                   // the first hold starts the clock
        assertEquals(Stopwatch.State.RUNNING, WorkoutRecorder.instance.state);
        main.get().findViewById(R.id.fab_toggle).performClick();   // pause
        stop.performLongClick();                                   // and stop
        assertEquals(Stopwatch.State.STOPPED, WorkoutRecorder.instance.state);

        // Stopping asks for SaveStoppedWorkoutActivity for a result.
        ShadowActivity.IntentForResult save = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SaveStoppedWorkoutActivity.class.getName(), save.intent.getComponent().getClassName());
        SaveStoppedWorkoutActivity saving =
                Robolectric.buildActivity(SaveStoppedWorkoutActivity.class, save.intent).setup().get();
        saving.findViewById(R.id.btnOK).performClick();            // "Save"
        // Returning the save result sends the launcher back to the home statistics and stops the
        // collector service.
        LauncherSteps.returnTo(main, save.intent, saving);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof StatisticsFragment);
        assertEquals(DataCollectorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The saved row reaches the provider later, so the query repeats until it returns exactly
        // one workout.
        TestWait.until(() -> {
            try (Cursor c = main.get().getContentResolver()
                    .query(Workouts.contentUri, Workouts.projection, null, null, null)) {
                return c.getCount() == 1;
            }
        });
    }

    /** The settings hub as the launcher's menu opens it. */
    static SettingsActivity openSettings() {
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        // clickMenuItem reports whether the menu handled the item.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_settings));
        // getNextStartedActivity takes the intent off the queue, and the hub is built from it.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    }

    @Test
    public void settingsHub_opensEachScreenByIndex() {
        // With Bluetooth LE reported as present, the hub lists the BLE settings screen at index 9.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SettingsActivity settings = openSettings();
        // One expected screen per index of onSettingSelected: indexes 2 and 3 both open
        // AudioFeedbackFragment, and indexes 0 and 15 are activities.
        Class<?>[] screens = {InfoActivity.class, GoalSettingsFragment.class, AudioFeedbackFragment.class,
                AudioFeedbackFragment.class, BioSettingsFragment.class, WorkoutLevelsFragment.class,
                QuasaLixFragment.class, GeoSettingsFragment.class, MapSettingsFragment.class,
                BleSettingsFragment.class, AntSettingsFragment.class, SensorProfileListFragment.class,
                UnitSettingsFragment.class, SyncSettingsFragment.class, SarSettingsFragment.class,
                SetupWizardActivity.class};
        for (int round = 0; round < 2; round++) {                    // a row opens again after back
            if (round > 0) settings.onBackPressed();
            ListView rows = settings.settingsFragment.getListView();
            // performItemClick needs a row view, so the adapter builds the row at position 1, and
            // id 1 is passed with it.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);   // the row "Goals"
            // Idling lets the fragment transaction run.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.content_main)
                    instanceof GoalSettingsFragment);
        }
        // The hub records the chosen index and uses the row name as its title.
        assertEquals(1, settings.selectedIndex);
        assertEquals("Goals", settings.getTitle().toString());
        for (int index = 0; index < screens.length; index++) {
            settings.onBackPressed();                                 // back to the list
            // Selecting by index bypasses the list rows; the false argument is passed as it
            // stands.
            settings.settingsItemListener.onSettingSelected(index, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Indexes 0 and 15 start activities, so their class comes from the next started
            // intent; the other indexes replace the fragment in content_main.
            Object shown = index == 0 || index == 15
                    ? shadowOf(settings).getNextStartedActivity().getComponent().getClassName()
                    : settings.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass().getName();
            // The message names the failing index.
            assertEquals("index " + index, screens[index].getName(), shown);
        }
    }

    @Test
    public void goalSettingsAndDailyReminder() throws Exception {
        // A 60-minute workout two days ago counts toward this week's goals.
        storeWorkout(2, 60, 2);
        SettingsActivity settings = openSettings();
        ListView rows = settings.settingsFragment.getListView();
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);   // "Goals"
        shadowOf(Looper.getMainLooper()).idle();
        GoalSettingsFragment goals = (GoalSettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_main);
        for (String key : new String[] {"goalEnabled", "goalEnabledCalories", "goalEnabledDistance"}) {
            goals.findPreference(key).performClick();   // goals on; calories and distance goals off
        }
        Preference time = goals.findPreference("goalNotificationTime");
        time.performClick();
        // The time preference opens an AlertDialog holding NumberPickers.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (NumberPicker p : LauncherSteps.pickers(picker.getWindow().getDecorView())) {
            // Pickers are told apart by range: the one with max 59 is the minute, set to 30; the
            // one with max 1 is AM/PM, set to 0; any other is the hour, set to 7.
            p.setValue(p.getMaxValue() == 59 ? 30 : p.getMaxValue() == 1 ? 0 : 7);   // 7:30 (AM)
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 7:30 is stored as the text 730, the hour followed by the minute.
        assertEquals("730", MyWorkoutsApp.instance.getAppPreferences().getString("goalNotificationTime", null));
        assertTrue(time.getSummary().toString().startsWith("Next reminder: "));
        settings.onBackPressed();                                  // leaving the screen schedules
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        // The reminder repeats every day at the chosen 7:30.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        alarm.operation.send();                                    // the alarm goes off
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver queues job 610 for AlarmTaskService; the test then runs the service's work
        // directly with onHandleWork.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(610);
        assertEquals(AlarmTaskService.class.getName(), job.getService().getClassName());
        Robolectric.buildService(AlarmTaskService.class).create().get()
                .onHandleWork(new Intent(app, AlarmReceiver.class));

        // The goal notification is posted under id 180928 and reports the week's progress.
        Notification ntf = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(180928);
        assertEquals("Your weekly goals", shadowOf(ntf).getContentTitle().toString());
        assertEquals("You reached 100% of your weekly goals.", shadowOf(ntf).getContentText().toString());
        // Tapping it opens MainActivity with the srcGoalNtf flag set.
        Intent tap = shadowOf(ntf.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("srcGoalNtf", false));
    }

    @Test
    public void setupWizardStepsThroughItsPages() {
        // The catalog URL points at the loopback address, so the maps page's fetch stays on the
        // test machine.
        MyWorkoutsApp.instance.getAppPreferences().edit()     // the maps page loads the catalog
                .putString("mapsCatalogUrl", "http://127.0.0.1:9/maps.json").commit();
        ActivityController<MainActivity> main = LauncherSteps.launch();
        LauncherSteps.acceptTerms(main);
        Calendar dob = Calendar.getInstance();
        dob.set(1990, Calendar.MAY, 20);
        LauncherSteps.enterBirthDate(dob);
        // The wizard offered after the birth date is built from its captured intent.
        ShadowActivity.IntentForResult offered = shadowOf(main.get()).getNextStartedActivityForResult();
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, offered.intent).setup().get();

        // The expected page order, reached by one Next press per page after the start page.
        Class<?>[] pages = {SetupStartFragment.class, SetupMeasureFragment.class, SetupBiologicalValuesFragment.class,
                SetupActivitiesFragment.class, SetupHeartRateFragment.class, SetupMapsFragment.class,
                SetupHintsIntroFragment.class, SetupFinishedFragment.class};   // no ANT+, no Bluetooth LE here
        View alt = wizard.findViewById(R.id.fragment_host_alt);
        // Page 0 shows without a press; each later page needs one Next press and an idle so the
        // transaction runs.
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) wizard.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_host).getClass());
            // The alternate host fills the screen only on the first page and has height 0 on all
            // the others.
            assertEquals(i == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : 0, alt.getLayoutParams().height);
        }
        // Previous on the last page goes back one page.
        wizard.findViewById(R.id.previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupHintsIntroFragment.class,
                wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_host).getClass());
        wizard.findViewById(R.id.next).performClick();
        wizard.findViewById(R.id.next).performClick();             // the last page's check mark
        // Finishing the wizard returns RESULT_OK to the launcher.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        // With no map file chosen, the drawer has no map item.
        assertNull(drawer.findItem(R.id.nav_map));                 // no map file chosen
        // performIdentifierAction runs the drawer's handler as a tap would.
        drawer.performIdentifierAction(R.id.nav_history, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof WorkoutListFragment);
        assertEquals("History", main.get().getTitle().toString());
        // Statistics opens its own activity rather than a fragment.
        drawer.performIdentifierAction(R.id.nav_statistics, 0);
        assertEquals(StatisticsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_home, 0);
        // Home replaces the fragment, so the looper is idled before the title is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", main.get().getTitle().toString());
        drawer.performIdentifierAction(R.id.nav_special, 0);
        assertEquals(SpecialActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Diagnosis is reached from the options menu, not the drawer.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_diagnosis));
        assertEquals(DiagnosisActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
