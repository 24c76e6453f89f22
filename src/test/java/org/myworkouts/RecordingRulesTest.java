/*
 * Robolectric tests check the rules of the workout-entry screen and of the shared recorder.
 * Durations are set through the picker dialog and capped. Heart-rate fields check their range when
 * they lose focus. Paused time is left out of the elapsed and saved duration. Barometer readings
 * that arrive while paused are ignored. Helpers in RecordingJobsTest open dialogs, press OK, start
 * a recording and feed sensor values. Rather than waiting, the pause tests shift the recorder's
 * stored start times backwards.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.data.PressureSample;
import app.data.SensorType2;
import app.data.WorkoutJson;
import app.data.WorkoutRecorder;

import com.goebl.myworkouts.activities.LogNewWorkoutActivity;
import com.goebl.myworkouts.service.PressureService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the recording and edit screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    /**
     * Clicks the change button to open the duration dialog, sets its pickers in hours, minutes,
     * seconds order, and confirms with OK.
     */
    private static void setDuration(LogNewWorkoutActivity activity, int hours, int minutes, int seconds) {
        activity.findViewById(R.id.edit_wo_item_duration_change).performClick();
        List<NumberPicker> hms = RecordingJobsTest.dialogPickers();
        hms.get(0).setValue(hours);
        hms.get(1).setValue(minutes);
        hms.get(2).setValue(seconds);
        RecordingJobsTest.pressOk();
    }

    @Test
    public void durationAtMostEighteenHours() {
        LogNewWorkoutActivity activity = Robolectric.buildActivity(LogNewWorkoutActivity.class).setup().get();
        // 18 h 0 min 59 s is 18*3600+59 = 64,859 s, stored as 64,859,000 ms.
        setDuration(activity, 18, 0, 59);
        assertEquals(64_859_000L, activity.fragment.workout.duration);
        // 18 h 1 min 0 s is 64,860 s, which is rejected, so the previous value stays and a toast
        // explains why.
        setDuration(activity, 18, 1, 0);
        assertEquals(64_859_000L, activity.fragment.workout.duration);
        assertEquals(activity.getString(R.string.workout_invalid_duration), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The check runs when focus is lost, so after typing this fires the focus listener with
     * hasFocus false. It returns the error then set on the field, or null when the value passes.
     */
    private static CharSequence errorAfterEdit(View field, String typed) {
        ((EditText) field).setText(typed);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        return ((TextView) field).getError();
    }

    @Test
    public void heartRateBetween30And240() {
        LogNewWorkoutActivity activity = Robolectric.buildActivity(LogNewWorkoutActivity.class).setup().get();
        View average = activity.findViewById(R.id.edit_wo_item_hr_avg);
        View lowest = activity.findViewById(R.id.edit_hr_min);
        String invalid = activity.getString(R.string.validation_invalid_number);

        assertNull(errorAfterEdit(average, "0"));         // no average: allowed
        // The same 0 is rejected in the lowest field, whose error text is the allowed range.
        assertEquals("30..240", errorAfterEdit(lowest, "0").toString());
        assertEquals("30..240", errorAfterEdit(average, "241").toString());
        assertNull(errorAfterEdit(average, "240"));
        assertNull(errorAfterEdit(lowest, "30"));
        // Text that is not a number gets its own message instead of the range.
        assertEquals(invalid, errorAfterEdit(lowest, "fast").toString());
    }

    @Test
    public void pausedTimeIsNotCounted() {
        WorkoutRecorder recorder = WorkoutRecorder.instance;
        RecordingJobsTest.startRecording(prefs -> { });
        // ten minutes go by before the pause
        recorder.startTime -= 600_000;
        // The lap start is moved with the recorder start so both report the same ten minutes.
        recorder.session.activeLap.startTime -= 600_000;
        recorder.pause();
        // The 1,000 ms tolerance covers real time passing while the test runs.
        assertEquals(600_000, recorder.elapsedMillis(), 1_000);
        // a pause of five minutes, then another three minutes
        recorder.session.timeline.segments.get(0).startTime -= 300_000;
        recorder.session.timeline.segments.get(0).endTime -= 300_000;
        recorder.onStart();
        recorder.startTime -= 180_000;
        recorder.session.activeLap.startTime -= 180_000;
        // 600,000 + 180,000 = 780,000; the five-minute gap adds nothing.
        assertEquals(780_000, recorder.elapsedMillis(), 1_000);
        recorder.pause();
        recorder.stop();

        assertEquals(780_000, recorder.elapsedMs, 1_000);
        assertEquals(2, recorder.session.timeline.size());
        // The workout built from the recording keeps the same duration.
        assertEquals(780_000, WorkoutJson.workoutFromRecording("rule").duration, 1_000);
    }

    @Test
    public void readingsWhilePausedAreDropped() {
        Sensor barometer = RecordingJobsTest.phoneSensor(Sensor.TYPE_PRESSURE);
        RecordingJobsTest.startRecording(prefs -> prefs.pressureEnabled = true);
        // The pressure service is created and started so it listens to the barometer during the
        // pause.
        PressureService service = Robolectric.buildService(PressureService.class).create().startCommand(0, 1).get();
        WorkoutRecorder.instance.pause();

        RecordingJobsTest.sense(barometer, 1009f);
        // lastSampleTime still 0 shows the service took no sample.
        assertEquals(0L, service.lastSampleTime);
        PressureSample current = (PressureSample) WorkoutRecorder.instance.session.sensorModules
                .get(SensorType2.PRESSURE).sink;
        // The pressure module's sink keeps its starting value of 0.
        assertEquals(0f, current.value, 0f);
    }
}
