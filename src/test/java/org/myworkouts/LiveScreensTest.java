/*
 * Checks that the live workout pages and the full-screen tachometer show values from the
 * recorder's current session. Each test starts a recording through
 * RecordingJobsTest.startRecording and then feeds readings into WorkoutRecorder.instance or into
 * the session. Most tests host a page with show and call its updateValues directly instead of
 * waiting for its timer. The tachometer test instead polls until the fed heart rate appears on
 * screen.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.base.LocationFragment;
import app.data.Counter;
import app.data.PowerReading;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.TemperatureData;
import app.data.WorkoutRecorder;
import app.datepicker.LiveEnvFragment;
import app.datepicker.LiveHrmFragment;
import app.datepicker.LiveSncFragment;
import app.export.Segment;
import app.export.TrackPoint;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.FullScreenTachoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The live workout pages show the values of the recorder's session. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {

    /**
     * Reads the text of the TextView with the given id; a missing view, or a view of another type,
     * makes the test fail with an exception.
     */
    static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A page as the workout pager hosts it, refreshed as its timer does. */
    static AppCompatActivity show(Fragment page) {
        AppCompatActivity activity = RecordingJobsTest.themedActivity();
        // commitNow attaches the page synchronously, so its views exist before the caller invokes
        // updateValues.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return activity;
    }

    @Test
    public void fullScreenTachometer() throws Exception {
        // The heart-rate sensor is enabled in two places: the stored app preferences, and the
        // recording's own preferences through the lambda given to startRecording.
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("bleHrmEnabled", true).commit();
        RecordingJobsTest.startRecording(prefs -> prefs.bleHrmEnabled = true);
        AppCompatActivity activity = Robolectric.buildActivity(FullScreenTachoActivity.class).setup().get();
        WorkoutRecorder.instance.onHeartRate(new PowerReading((short) 131, System.currentTimeMillis()));
        TestWait.until(() -> "131".equals(text(activity, R.id.value_hrm_bpm)));
        // The recording has only just started, so the elapsed time still reads under ten seconds,
        // from 0:00 to 0:09.
        assertTrue(text(activity, R.id.timeView).matches("0:0\\d"));
        assertTrue(text(activity, R.id.value_energy_per_hour).endsWith("kcal"));
    }

    @Test
    public void gpsNumbers() {
        SessionSensors session = RecordingJobsTest.startRecording(prefs -> { });
        Segment segment = new Segment();
        TrackPoint fix = new TrackPoint(System.currentTimeMillis(), 47.3769, 8.5417, 408);
        // The fix's distance field is what the precision cell shows: 6 gives "6 m", just as
        // altitude 408 gives "408 m".
        fix.distance = 6;
        segment.points.add(fix);
        session.track.segments.add(segment);
        // Set directly on the recorder; the page shows this value as the satellite count, "9".
        WorkoutRecorder.instance.index = 9;

        LocationFragment page = new LocationFragment();
        AppCompatActivity activity = show(page);
        page.updateValues();
        // The expected latitude is built with the same formatter, so this checks which value is
        // shown, not how it is formatted.
        assertEquals(TrackPoint.formatCoordinate(47.3769, true), text(activity, R.id.value_gps_pos_lat));
        assertEquals("408 m", text(activity, R.id.value_gps_altitude));
        assertEquals("6 m", text(activity, R.id.value_gps_precision));
        assertEquals("9", text(activity, R.id.value_gps_num_satellies));
    }

    @Test
    public void liveSensorPages() {
        SessionSensors session = RecordingJobsTest.startRecording(prefs -> {
            prefs.bleHrmEnabled = true;
            prefs.antEnvEnabled = true;
            prefs.antSncEnabled = true;
        });
        WorkoutRecorder.instance.onHeartRate(new PowerReading((short) 142, System.currentTimeMillis()));
        LiveHrmFragment hrm = new LiveHrmFragment();
        AppCompatActivity activity = show(hrm);
        hrm.updateValues();
        assertEquals("142", text(activity, R.id.value_hrm_bpm));

        // the ANT+ environment sensor's reading, as its plugin leaves it in the sink
        session.sensorModules.get(SensorType2.ENV).sink =
                new TemperatureData(14.5f, 21.5f, 18.0f, System.currentTimeMillis());
        // The three constructor values land in the low (14.5), high (21.5) and current (18.0)
        // cells, each with one decimal and °C.
        LiveEnvFragment env = new LiveEnvFragment();
        activity = show(env);
        env.updateValues();
        assertEquals("18.0°C", text(activity, R.id.value_temp_current));
        assertEquals("14.5°C", text(activity, R.id.value_temp_low));
        assertEquals("21.5°C", text(activity, R.id.value_temp_high));

        // Two crank-rev values are recorded, 1000 and 1087; the page shows 87, the difference
        // between them.
        WorkoutRecorder.instance.recordTime(Counter.CounterType.CRANK_REVS, 1000);
        WorkoutRecorder.instance.recordTime(Counter.CounterType.CRANK_REVS, 1087);
        LiveSncFragment snc = new LiveSncFragment();
        activity = show(snc);
        snc.updateValues();
        assertEquals("87", text(activity, R.id.value_crank_revs));
    }
}
