/*
 * Drives recording end to end in Robolectric. Helpers build a SessionSensors on the shared
 * WorkoutRecorder singleton, register phone sensors and push readings or location fixes into the
 * GPS, pressure and acceleration services, then read the samples back after a pause. Further tests
 * host the stopwatch fragment to walk the pause, resume and stop states. Others write the backup
 * file a stopped recording leaves and take it through the save, discard and crash-recovery
 * screens, or log and edit workouts by hand. Because the recorder is a static singleton, setUp
 * clears its session and state before each test.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.base.StopwatchFragment;
import app.data.ColorPreset;
import app.data.PercentSample;
import app.data.PressureSample;
import app.data.SampleHistory;
import app.data.SampleStats;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.Workout;
import app.data.WorkoutInit;
import app.data.WorkoutJson;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.export.Segment;
import app.export.TrackPoint;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.WoTypes;
import app.provider.WorkoutProvider.Workouts;
import app.provider.WorkoutTypeDao;
import app.workout.support.BackupSaveTask;
import app.workout.support.UnsavedWorkoutCheckTask;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.EditWorkoutActivity;
import com.goebl.myworkouts.activities.LogNewWorkoutActivity;
import com.goebl.myworkouts.activities.SaveStoppedWorkoutActivity;
import com.goebl.myworkouts.service.AccelerationService;
import com.goebl.myworkouts.service.GpsTrackingService;
import com.goebl.myworkouts.service.PressureService;

import i.v.v;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Recording a workout: the sensor services as DataCollectorService starts them, with the recorder
 * holding a session as the start screen leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * The Robolectric application, fetched fresh for each test in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The recorder singleton outlives each test, so its session and stopwatch state are
        // cleared to keep one test's recording from leaking into the next.
        WorkoutRecorder.instance.session = null;
        WorkoutRecorder.instance.state = Stopwatch.State.NOT_STARTED;
    }

    /** The session the start screen makes, started as the stopwatch's first long press does. */
    static SessionSensors startRecording(Consumer<WorkoutPrefs> sensors) {
        // The settings come from the current preferences; the caller switches on the sensors it
        // needs before the session is built from them.
        WorkoutPrefs prefs = MyWorkoutsApp.instance.createSettings();
        sensors.accept(prefs);
        WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
        WorkoutInit init = new WorkoutInit();
        init.type = "RUN";
        init.note = "lake loop";
        init.hrMin = levels.hrMin;
        init.hrMax = levels.hrMax;
        // The target heart-rate range is taken from the third level, and zones from the levels'
        // upper bounds.
        init.hrFrom = levels.levels[2].hrFrom;
        init.hrTil = levels.levels[2].hrTil;
        init.zones = levels.getHrTilValues();
        WorkoutRecorder recorder = WorkoutRecorder.instance;
        // The clock fields are reset so that the recording starts from zero whatever ran before.
        recorder.startTime = 0;
        recorder.elapsedMs = 0;
        recorder.state = Stopwatch.State.NOT_STARTED;
        recorder.session = new SessionSensors(prefs, init);
        recorder.onStop();
        return recorder.session;
    }

    /** The samples a history holds once the recorder pauses (which closes the lap). */
    private static List<SampleStats> pausedSamples(SensorType2 type) {
        // Looked up before the pause so that the same history object is read afterwards; its last
        // tier holds the closed lap.
        SampleHistory history = WorkoutRecorder.instance.session.sensorModules.get(type);
        WorkoutRecorder.instance.pause();
        return history.tiers.get(history.tiers.size() - 1).samples;
    }

    /**
     * The phone's LocationManager as an app targeting API 29 sees it: it takes the GpsStatus
     * listener (Robolectric's own refuses it above API 30, whatever the target).
     */
    @Implements(LocationManager.class)
    public static class TargetQLocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Accepts the listener without storing it; only a successful registration is needed
            // here.
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    @Test
    @Config(shadows = TargetQLocationManager.class)
    public void recordGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // GPS recording is switched on with a one-second interval and committed before
        // startRecording reads the preferences into the session settings.
        MyWorkoutsApp.instance.getAppPreferences().edit()
                .putBoolean("gpsEnabled", true).putString("gpsSampleInterval", "1000").commit();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SessionSensors session = startRecording(prefs -> { });

        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(GpsTrackingService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.3769);
        fix.setLongitude(8.5417);
        fix.setAltitude(408);
        fix.setAccuracy(6);
        fix.setTime(System.currentTimeMillis());
        // The wall-clock and elapsed-realtime stamps are both set to now, so the fix is current by
        // either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the listener the service
        // registered.
        shadowOf(Looper.getMainLooper()).idle();

        // The single fix leaves exactly one track segment.
        assertEquals(1, session.track.segments.size());
        TrackPoint point = WorkoutRecorder.instance.lastSample();
        assertNotNull(point);
        assertEquals(47.3769, point.getLatitude(), 1e-6);
        assertEquals(8.5417, point.getLongitude(), 1e-6);
        assertTrue(point.hasAltitude());
        // The point's distance is asserted as 6, the same number as the fix's accuracy.
        assertEquals(6f, point.distance, 0f);
    }

    /** A sensor of the phone, of the given type. */
    static Sensor phoneSensor(int type) {
        // Creates a sensor of the given type and registers it with the shadowed SensorManager so
        // that the app's sensor lookups can find it.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** The sensor's reading reaches the listeners the app registered. */
    static void sense(Sensor sensor, float... values) {
        // Builds one event with the given values and delivers it to the listeners registered for
        // that sensor.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    @Test
    public void recordPressure() {
        // The barometer is registered before recording and before the service starts.
        Sensor barometer = phoneSensor(Sensor.TYPE_PRESSURE);
        SessionSensors session = startRecording(prefs -> prefs.pressureEnabled = true);

        Robolectric.buildService(PressureService.class).create().startCommand(0, 1);
        sense(barometer, 1013.2f);

        // The sink holds the latest reading as given, in the same units it was sensed in.
        PressureSample current = (PressureSample) session.sensorModules.get(SensorType2.PRESSURE).sink;
        assertEquals(1013.2f, current.value, 0f);
        List<SampleStats> samples = pausedSamples(SensorType2.PRESSURE);
        assertEquals(1, samples.size());
        // With a single reading in the lap, the lap's minimum is that reading in the reference
        // short encoding.
        assertEquals(PressureSample.reference.toShort(1013.2f), samples.get(0).min);
    }

    @Test
    public void recordAcceleration() {
        Sensor accelerometer = phoneSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // The acceleration module is switched on through antSpdEnabled.
        SessionSensors session = startRecording(prefs -> prefs.antSpdEnabled = true);

        AccelerationService service = Robolectric.buildService(AccelerationService.class)
                .create().startCommand(0, 1).get();
        // The reading (3, 4, 0) has magnitude sqrt(9 + 16) = 5, which the sink keeps as its
        // percent value.
        sense(accelerometer, 3f, 4f, 0f);

        assertTrue(service.sensing);
        PercentSample sink = (PercentSample) session.sensorModules.get(SensorType2.LINEAR_ACC).sink;
        assertEquals(5f, sink.cachedPercent, 1e-6f);
        List<SampleStats> samples = pausedSamples(SensorType2.LINEAR_ACC);
        // The lap's maximum is the same 5, in the percent range's short encoding.
        assertEquals(PercentSample.PERCENT_RANGE.toShort(5f), samples.get(0).max);
        assertFalse(samples.get(0).isPseudo());
    }

    /** The workout pager, which hosts the stopwatch page and starts the save screen. */
    public static class PagerStandIn extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A plain FrameLayout carrying the content_main id gives StopwatchFragment a container
            // to be added into as a child fragment.
            FrameLayout pages = new FrameLayout(requireContext());
            pages.setId(R.id.content_main);
            return pages;
        }
    }

    static AppCompatActivity themedActivity() {
        // The theme is set before setup so the AppCompat views inflated during creation see it.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void pauseResumeStopWorkout() {
        startRecording(prefs -> { });
        WorkoutRecorder recorder = WorkoutRecorder.instance;
        // Reset after startRecording so that the first fab click starts the clock, as the
        // assertion below expects.
        recorder.state = Stopwatch.State.NOT_STARTED;
        AppCompatActivity activity = themedActivity();
        PagerStandIn pager = new PagerStandIn();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        StopwatchFragment stopwatch = new StopwatchFragment();
        // Added into the pager's content_main container through the pager's child fragment
        // manager.
        pager.getChildFragmentManager().beginTransaction().add(R.id.content_main, stopwatch).commitNow();

        View fab = activity.findViewById(R.id.fab_toggle);
        View stop = activity.findViewById(R.id.layout_stop_workout);
        fab.performClick();        // play starts the clock
        assertEquals(Stopwatch.State.RUNNING, recorder.state);
        // Each further fab click toggles between paused and running.
        fab.performClick();
        assertEquals(Stopwatch.State.PAUSED, recorder.state);
        fab.performClick();
        assertEquals(Stopwatch.State.RUNNING, recorder.state);
        stop.performClick();       // stopping while running is refused
        assertEquals(Stopwatch.State.RUNNING, recorder.state);
        // The refusal shows a dialog, which is dismissed before going on.
        ShadowDialog.getLatestDialog().dismiss();
        // Pauses first; a long click on stop then ends the recording.
        fab.performClick();
        stop.performLongClick();
        assertEquals(Stopwatch.State.STOPPED, recorder.state);
        // A stopped recording disables the play/pause button.
        assertFalse(fab.isEnabled());
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SaveStoppedWorkoutActivity.class.getName(), save.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, since a request started from a fragment can carry
        // extra high bits.
        assertEquals(18121, save.requestCode & 0xffff);
    }

    private static File backupFile() {
        // The backup lives under a fixed name in the app's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "current-workout.json.gz");
    }

    /** A recording with a track, paused and stopped, and its backup as the watchdog writes it. */
    private static void stoppedRecording() {
        SessionSensors session = startRecording(prefs -> { });
        long now = System.currentTimeMillis();
        // Two points two seconds apart give the track content that the save and recovery tests
        // count afterwards.
        Segment segment = new Segment();
        segment.points.add(new TrackPoint(now - 2000, 47.37, 8.54, 408));
        segment.points.add(new TrackPoint(now, 47.371, 8.541, 409));
        session.track.segments.add(segment);
        // Paused before stopped, the order the stopwatch test shows is required.
        WorkoutRecorder.instance.pause();
        WorkoutRecorder.instance.stop();
        // Runs the task body directly on the test thread, so the backup exists once this returns.
        new BackupSaveTask(WorkoutJson.workoutFromRecording("backup"), RuntimeEnvironment.getApplication())
                .doInBackground();
    }

    @Test
    public void saveStoppedWorkout() throws Exception {
        stoppedRecording();
        assertTrue(backupFile().exists());
        SaveStoppedWorkoutActivity activity = Robolectric.buildActivity(SaveStoppedWorkoutActivity.class).setup().get();
        // On this screen the confirm button reads Save.
        assertEquals("Save", ((Button) activity.findViewById(R.id.btnOK)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_wo_item_note)).setText("lake loop, windy");
        activity.findViewById(R.id.btnOK).performClick();

        assertEquals(1603133, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        ContentResolver resolver = activity.getContentResolver();
        // The save completes asynchronously, so the query waits until the backup file has been
        // removed.
        TestWait.until(() -> !backupFile().exists());
        try (Cursor c = resolver.query(Workouts.contentUri, Workouts.fullProjection, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Workout saved = v.workoutFromRow(c, true);
            // The type comes from the session's init, the note from the edited field, and the two
            // points from the backed-up track.
            assertEquals("RUN", saved.type);
            assertEquals("lake loop, windy", saved.note);
            assertEquals(2, saved.data.rawSamples.segments.get(0).points.size());
        }
    }

    @Test
    public void discardStoppedWorkout() {
        stoppedRecording();
        SaveStoppedWorkoutActivity activity = Robolectric.buildActivity(SaveStoppedWorkoutActivity.class).setup().get();
        activity.onBackPressed();
        // Pressing back on the save screen asks for confirmation in a list dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the first list item confirms the discard.
        confirm.getListView().performItemClick(null, 0, 0);

        assertEquals(1603133, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Discarding deletes the backup and writes no workout row.
        assertFalse(backupFile().exists());
        try (Cursor c = activity.getContentResolver().query(Workouts.contentUri, Workouts.projection, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** The number pickers of the dialog shown last, in screen order. */
    static List<NumberPicker> dialogPickers() {
        List<NumberPicker> pickers = new ArrayList<>();
        Deque<View> views = new ArrayDeque<>();
        // Walks breadth-first from the dialog's decor view; a NumberPicker's own children are not
        // searched.
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof NumberPicker) pickers.add((NumberPicker) view);
            else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return pickers;
    }

    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's callbacks update the activity before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logNewWorkout() {
        // A 24-hour clock setting, so the time dialog accepts 18 as an hour.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        LogNewWorkoutActivity activity = Robolectric.buildActivity(LogNewWorkoutActivity.class).setup().get();

        activity.findViewById(R.id.edit_wo_item_exec_date_change).performClick();
        for (NumberPicker picker : dialogPickers()) {
            // Pickers are told apart by range: a maximum of 11 marks the zero-based month, so 4 is
            // May; a minimum of 1 marks the day, set to 12; the remaining one is the year, set to
            // 2024.
            picker.setValue(picker.getMaxValue() == 11 ? 4 : picker.getMinValue() == 1 ? 12 : 2024);
        }
        pressOk();

        // The time dialog's hour and minute pickers are found by id and set to 18:30.
        activity.findViewById(R.id.edit_wo_item_exec_time_change).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker_1)).setValue(18);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker_2)).setValue(30);
        pressOk();
        activity.findViewById(R.id.edit_wo_item_duration_change).performClick();
        // The first two pickers of the duration dialog are hours and minutes: 1 h 15 min, or 75 ×
        // 60,000 = 4,500,000 ms.
        List<NumberPicker> hms = dialogPickers();
        hms.get(0).setValue(1);
        hms.get(1).setValue(15);
        pressOk();
        // BIKE's sequence number forms the URI handed back as the type picker's result.
        ColorPreset biking = new WorkoutTypeDao(activity.getContentResolver()).findByAbbr("BIKE");
        activity.findViewById(R.id.edit_wo_item_type).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type",
                        Uri.withAppendedPath(WoTypes.contentUri, String.valueOf(biking.sequence))));
        activity.findViewById(R.id.edit_wo_item_level).performClick();
        // The level picker's result carries id 3.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id", 3));
        ((EditText) activity.findViewById(R.id.edit_wo_item_hr_avg)).setText("128");
        ((EditText) activity.findViewById(R.id.edit_wo_item_note)).setText("to the lake");
        activity.findViewById(R.id.btnOK).performClick();

        assertTrue(activity.isFinishing());
        try (Cursor c = activity.getContentResolver().query(Workouts.contentUri, Workouts.projection, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Workout logged = v.workoutFromRow(c, false);
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(logged.execDate);
            assertEquals(2024, start.get(Calendar.YEAR));
            // Calendar months count from zero, so 4 is May, as picked.
            assertEquals(4, start.get(Calendar.MONTH));
            assertEquals(12, start.get(Calendar.DAY_OF_MONTH));
            assertEquals(18, start.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, start.get(Calendar.MINUTE));
            assertEquals(75 * 60_000L, logged.duration);
            assertEquals("BIKE", logged.type);
            assertEquals(3, logged.level);
            // The value typed into edit_wo_item_hr_avg is read back from rating.
            assertEquals(128, logged.rating);
            assertEquals("to the lake", logged.note);
        }
        // Logging also stores the chosen type under lastWoType.
        assertEquals("BIKE", MyWorkoutsApp.instance.getAppPreferences().getString("lastWoType", null));
    }

    @Test
    public void editStoredWorkout() {
        Workout stored = new Workout();
        stored.type = "RUN";
        stored.execDate = 1_700_000_000_000L;
        stored.duration = 1_800_000;
        stored.level = 2;
        stored.rating = 140;
        stored.note = "intervals";
        // insert fills in stored.id, which both the edit URI and the lookup below rely on.
        new WorkoutDao(app.getContentResolver()).insert(stored);

        // The workout is passed as a content URI extra keyed by the provider's item MIME type.
        Intent edit = new Intent(app, EditWorkoutActivity.class).putExtra(
                "vnd.android.cursor.item/vnd.org.myworkouts.provider.workout", WorkoutDao.workoutUri(stored.id));
        EditWorkoutActivity activity = Robolectric.buildActivity(EditWorkoutActivity.class, edit).setup().get();
        EditText note = activity.findViewById(R.id.edit_wo_item_note);
        assertEquals("intervals", note.getText().toString());
        note.setText("intervals, 6 x 400 m");
        ((EditText) activity.findViewById(R.id.edit_wo_item_hr_avg)).setText("152");
        activity.findViewById(R.id.btnOK).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Re-read from the provider. execDate keeps its value because only the note and heart-rate
        // fields were edited.
        Workout updated = new WorkoutDao(app.getContentResolver()).findById(stored.id, false);
        assertEquals("intervals, 6 x 400 m", updated.note);
        assertEquals(152, updated.rating);
        assertEquals(1_700_000_000_000L, updated.execDate);
    }

    @Test
    public void recoverUnsavedRecording() throws Exception {
        stoppedRecording();
        WorkoutRecorder.instance.session = null;    // the app was restarted
        v.saveStartMillis = 0;
        AppCompatActivity activity = themedActivity();

        // The check runs on the thread pool, so the test polls for its dialog instead of only
        // idling the looper.
        new UnsavedWorkoutCheckTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestWait.until(() -> ShadowDialog.getLatestDialog() != null);
        // OK accepts recovering the workout from the backup.
        pressOk();
        TestWait.until(() -> !backupFile().exists());
        // Success is reported as a dialog message; the wait ends once the latest dialog shows that
        // text.
        TestWait.until(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().equals(activity.getString(R.string.alert_unsaved_workout_success)));

        // Recovery records the crashed recording as 1 under recordingCrashed.
        assertEquals(1, MyWorkoutsApp.instance.getAppPreferences().getInt("recordingCrashed", 0));
        try (Cursor c = activity.getContentResolver().query(Workouts.contentUri, Workouts.fullProjection, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Workout restored = v.workoutFromRow(c, true);
            // The note is the one startRecording gave the session, so the row was built from the
            // backup.
            assertEquals("lake loop", restored.note);
            assertEquals(2, restored.data.rawSamples.segments.get(0).points.size());
        }
    }
}
