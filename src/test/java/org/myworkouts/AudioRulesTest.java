/*
 * Robolectric tests of the rules behind the audio screens: how VoiceMessages words a duration, how
 * it builds a voice text when a metric has no value, and which triggers and outputs a new event on
 * the sound screen may have. The last test drives the sound screen built by
 * AudioJobsTest.feedbackScreen and reads the result back through AudioJobsTest.stored.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.AudioEvent;
import app.audio.EventOutputType;
import app.audio.SoundEffect;
import app.audio.VoiceMessages;
import app.audio.VoiceSample;
import app.audio.VoiceTrigger;

import com.goebl.myworkouts.preferences.AudioEventActivity;

import java.util.EnumMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the audio jobs: spoken durations, voice texts, new events. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    @Test
    public void spokenDurationsNameEachUnitInSingularOrPlural() {
        Context context = RuntimeEnvironment.getApplication();
        VoiceMessages.ValueFormatter duration = VoiceMessages.durationFormatter;
        // 3725000 ms is 1 h 2 min 5 s; once the duration reaches an hour the seconds are left out.
        assertEquals("1 hour and 2 minutes", duration.format(context, 3_725_000));   // no seconds past an hour
        assertEquals("2 hours and 1 minute", duration.format(context, 7_261_000L));
        // 61999 ms is 61.999 s, cut to 61 whole seconds, which is 1 minute and 1 second.
        assertEquals("1 minute and 1 second", duration.format(context, 61_999));     // whole seconds
        assertEquals("2 minutes and 5 seconds", duration.format(context, 125_000));
        // Below one second there is no whole unit to name, so the text is empty; null is worded as
        // "unknown".
        assertEquals("", duration.format(context, 999));
        assertEquals("unknown", duration.format(context, null));
    }

    @Test
    public void voiceTextLeavesOutMetricsWithoutValue() {
        Context context = RuntimeEnvironment.getApplication();
        EnumMap<VoiceSample.VoiceMetric, Object> metrics = new EnumMap<>(VoiceSample.VoiceMetric.class);
        metrics.put(VoiceSample.VoiceMetric.TIME, 1_800_000);
        // TIME is 1800000 ms, i.e. 30 minutes; DISTANCE has no value, so its label stays with
        // nothing after it.
        assertEquals("Time 30 minutes, distance ",
                VoiceMessages.buildVoiceText(context, VoiceSample.CURRENT_TIME, metrics));
    }

    @Test
    public void newEventJoinsItsScreensOutputType() {
        // "Add event" on the sound screen: heart-range triggers and sound effects only
        AppCompatActivity sound = AudioJobsTest.feedbackScreen(true).get();
        sound.findViewById(R.id.add_event).performClick();
        Intent create = shadowOf(sound).getNextStartedActivity();
        AudioEventActivity editor = Robolectric.buildActivity(AudioEventActivity.class, create).setup().get();
        Spinner trigger = editor.findViewById(R.id.trigger);
        Spinner output = editor.findViewById(R.id.output);
        // The sound screen offers two triggers; position 1 is the one above the range.
        assertEquals(2, trigger.getCount());
        assertEquals("Heart rate above the range", trigger.getItemAtPosition(1));
        // Every SoundEffect is an output choice, in ordinal order.
        assertEquals(SoundEffect.values().length, output.getCount());
        trigger.setSelection(0);
        ((EditText) editor.findViewById(R.id.trigger_value)).setText("100");
        output.setSelection(SoundEffect.LOST.ordinal());
        editor.findViewById(R.id.save).performClick();

        List<AudioEvent> events = AudioJobsTest.stored(EventOutputType.AUDIO);
        // The seeded audio event plus the new one.
        assertEquals(2, events.size());
        AudioEvent added = events.get(1);
        assertEquals(5, added.id);
        // Trigger position 0 is stored as BELOW_MIN_HEART_RANGE, and the output is stored as the
        // effect's name, not its ordinal.
        assertEquals(VoiceTrigger.BELOW_MIN_HEART_RANGE, added.trigger);
        assertEquals(100, added.triggerValue);
        assertEquals("LOST", added.output);
        assertEquals(true, added.enabled);
    }
}
