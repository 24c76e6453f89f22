package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.base.StatisticsFragment;
import app.base.TachometerPagerFragment;
import app.data.WorkoutRecorder;
import app.data.Stopwatch;
import app.data.Workout;
import app.provider.WorkoutProvider.Workouts;
import app.provider.WorkoutDao;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.MainActivity;
import com.goebl.myworkouts.activities.SaveStoppedWorkoutActivity;
import com.goebl.myworkouts.activities.StartWorkoutOptionsActivity;
import com.goebl.myworkouts.service.DataCollectorService;
import com.goebl.myworkouts.service.GpsTrackingService;
import com.goebl.myworkouts.setup.SetupWizardActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher and its hub: first start, home statistics, start and stop, settings, goals. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Before
    public void setUp() {
        LauncherSteps.newProcess();
    }

    @Test
    public void firstStart() {
        ActivityController<MainActivity> main = LauncherSteps.launch();
        ShadowActivity.IntentForResult terms = shadowOf(main.get()).peekNextStartedActivityForResult();
        assertEquals("legal/accept-tos-fresh-install", terms.intent.getStringExtra("htmlResource"));
        LauncherSteps.acceptTerms(main);
        assertEquals(1000, main.get().getPreferences(Context.MODE_PRIVATE).getInt("lastAcceptedTosVersion", 0));

        Calendar dob = Calendar.getInstance();
        dob.set(1990, Calendar.MAY, 20);
        LauncherSteps.enterBirthDate(dob);
        assertEquals("1990.05.20", MyWorkoutsApp.instance.getAppPreferences().getString("bioDateOfBirth", null));
        ShadowActivity.IntentForResult wizard = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SetupWizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertTrue(main.get().getPreferences(Context.MODE_PRIVATE).getBoolean("instructedAboutSettings", false));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A workout of the given level and minutes, done some days ago, stored as the app stores it. */
    static void storeWorkout(double daysAgo, int minutes, int level) {
        Workout w = new Workout();
        w.type = "RUN";
        w.level = level;
        w.execDate = System.currentTimeMillis() - (long) (daysAgo * 24 * 3600 * 1000);
        w.duration = minutes * 60_000L;
        w.note = "";
        new WorkoutDao(MyWorkoutsApp.instance.getContentResolver()).insert(w);
    }

    private static String cell(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeDashboardShowsWeekStatistics() throws Exception {
        storeWorkout(2, 30, 2);
        storeWorkout(40, 60, 3);
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        StatisticsFragment home = (StatisticsFragment)
                main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertNotNull(home);
        TestWait.until(() -> "1".equals(cell(main.get(), R.id.tvValue1_1)));
        assertEquals("7 days", cell(main.get(), R.id.header1));
        assertEquals("0:30", cell(main.get(), R.id.tvValue2_1));      // 7 days
        assertEquals("2", cell(main.get(), R.id.tvValue1_3));         // 1 year
        assertEquals(View.VISIBLE, home.chartView.getVisibility());
        assertEquals(18, home.chartView.getChartData().length);       // 18 weeks in portrait

        storeWorkout(1, 45, 2);                                       // a workout is added
        TestWait.until(() -> "2".equals(cell(main.get(), R.id.tvValue1_1)));
        assertEquals("1:15", cell(main.get(), R.id.tvValue2_1));
    }

    /** From the home screen's start button through the start options into a recording. */
    static ActivityController<MainActivity> startWorkout() {
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        main.get().findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult options = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(StartWorkoutOptionsActivity.class.getName(), options.intent.getComponent().getClassName());
        StartWorkoutOptionsActivity start =
                Robolectric.buildActivity(StartWorkoutOptionsActivity.class, options.intent).setup().get();
        start.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        LauncherSteps.returnTo(main, options.intent, start);
        return main;
    }

    @Test
    @Config(shadows = RecordingJobsTest.TargetQLocationManager.class)
    public void startWorkout_collectorAndPager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();

        ActivityController<MainActivity> main = startWorkout();
        assertNotNull(WorkoutRecorder.instance.session);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof TachometerPagerFragment);
        assertEquals("Workout", main.get().getTitle().toString());
        Intent collect = shadowOf(app).getNextStartedService();
        assertEquals(DataCollectorService.class.getName(), collect.getComponent().getClassName());

        GpsTrackingService gps = Robolectric.buildService(GpsTrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpsTrackingService.class), gps.binder);
        org.robolectric.android.controller.ServiceController<DataCollectorService> collector =
                Robolectric.buildService(DataCollectorService.class, collect).create().startCommand(0, 1);
        Notification ntf = shadowOf(collector.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(collector.get()).getLastForegroundNotificationId());
        assertEquals("Workout running", shadowOf(ntf).getContentTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // sensors start after 100 ms
        assertTrue(collector.get().gpsBound);
        assertTrue(gps == collector.get().gpsService);
        collector.destroy();
    }

    @Test
    public void stopWorkout_savedAndBackHome() throws Exception {
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("pressureEnabled", true).commit();
        ActivityController<MainActivity> main = startWorkout();
        View stop = main.get().findViewById(R.id.layout_stop_workout);
        stop.performLongClick();                                   // the first hold starts the clock
        assertEquals(Stopwatch.State.RUNNING, WorkoutRecorder.instance.state);
        main.get().findViewById(R.id.fab_toggle).performClick();   // pause
        stop.performLongClick();                                   // and stop
        assertEquals(Stopwatch.State.STOPPED, WorkoutRecorder.instance.state);

        ShadowActivity.IntentForResult save = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SaveStoppedWorkoutActivity.class.getName(), save.intent.getComponent().getClassName());
        SaveStoppedWorkoutActivity saving =
                Robolectric.buildActivity(SaveStoppedWorkoutActivity.class, save.intent).setup().get();
        saving.findViewById(R.id.btnOK).performClick();            // "Save"
        LauncherSteps.returnTo(main, save.intent, saving);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof StatisticsFragment);
        assertEquals(DataCollectorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        TestWait.until(() -> {
            try (android.database.Cursor c = main.get().getContentResolver()
                    .query(Workouts.contentUri, Workouts.projection, null, null, null)) {
                return c.getCount() == 1;
            }
        });
    }
}
