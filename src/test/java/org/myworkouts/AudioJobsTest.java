/*
 * Robolectric tests of the audio feedback screens and of audio output. Each feedback screen is
 * hosted in a plain AppCompatActivity, its RecyclerView is measured and laid out by hand so that
 * rows get view holders, and every change made on screen is read back from AudioEventDatabase. Two
 * further tests speak a built voice text through the TextToSpeech shadow and play a sound file and
 * a generated tone through the SoundPool and AudioTrack shadows.
 */
package org.myworkouts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioEvent;
import app.audio.AudioEventDatabase;
import app.audio.EventOutputType;
import app.audio.SoundCache;
import app.audio.SoundEffect;
import app.audio.SoundPlayer;
import app.audio.SpeechEngine;
import app.audio.SpeechInitListener;
import app.audio.VoiceMessages;
import app.audio.VoiceSample;
import app.settings.AudioFeedbackFragment;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.preferences.AudioEventActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Audio and voice feedback: the event list, its settings, speaking a message, playing a sound. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    /** As SettingsActivity shows it: a new AudioFeedbackFragment with ARG_SOUND_SETTINGS. */
    static ActivityController<AppCompatActivity> feedbackScreen(boolean sound) {
        // setup takes the activity through create, start and resume, so a fragment can be
        // committed to it right away.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().setTheme(R.style.AppTheme);
        AudioFeedbackFragment fragment = new AudioFeedbackFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_SOUND_SETTINGS", sound);
        fragment.setArguments(args);
        // commitNow adds the fragment synchronously, so its views exist when the list is looked
        // up.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = host.get().findViewById(R.id.event_list);
        list.measure(0, 0);
        // A RecyclerView binds no rows until it is measured and laid out; 720×1200 px gives room
        // for the rows these tests read.
        list.layout(0, 0, 720, 1200);
        return host;
    }

    static String text(RecyclerView list, int row, int id) {
        // Throws a NullPointerException if the row has no view holder, e.g. when it lies outside
        // the laid-out area.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    static List<AudioEvent> stored(EventOutputType type) {
        // A new AudioEventDatabase is opened for each read, so it sees whatever the screens have
        // stored so far.
        AudioEventDatabase config = new AudioEventDatabase(RuntimeEnvironment.getApplication());
        try (SQLiteDatabase database = config.getReadableDatabase()) {
            // null returns enabled and disabled events alike, while the later call with true
            // returns only the enabled ones.
            return config.queryEvents(database, type, null);
        }
    }

    @Test
    public void audioEventList() {
        // the voice screen lists the seeded voice events of AudioEvents_ALPHA.db
        ActivityController<AppCompatActivity> host = feedbackScreen(false);
        RecyclerView list = host.get().findViewById(R.id.event_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Current time every 10 minutes", text(list, 0, R.id.title));
        assertEquals("\"Time 5 minutes, distance 1 kilometers\"", text(list, 0, R.id.preview));
        assertEquals("Average heart rate every 10 minutes", text(list, 1, R.id.title));
        assertEquals("Distance once after 15 minutes", text(list, 2, R.id.title));

        // the check box and a tap on the row switch an event off; each is stored at once
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toggle).performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Stored events come back in list order, so indexes 0 to 2 match rows 0 to 2.
        List<AudioEvent> voice = stored(EventOutputType.VOICE);
        assertFalse(voice.get(0).enabled);
        assertTrue(voice.get(1).enabled);
        assertFalse(voice.get(2).enabled);
        AudioEventDatabase config = new AudioEventDatabase(RuntimeEnvironment.getApplication());
        try (SQLiteDatabase database = config.getReadableDatabase()) {
            assertEquals(1, config.queryEvents(database, EventOutputType.VOICE, true).size());   // the enabled ones
        }

        // the edit icon opens the event; its output is chosen and saved
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit).performClick();
        // The edit click started AudioEventActivity; its recorded intent is replayed to build the
        // editor.
        Intent edit = shadowOf(host.get()).getNextStartedActivity();
        AudioEventActivity editor = Robolectric.buildActivity(AudioEventActivity.class, edit).setup().get();
        Spinner output = editor.findViewById(R.id.output);
        // Spinner positions follow VoiceSample ordinals, so an ordinal both reads and sets the
        // choice.
        assertEquals(VoiceSample.AVERAGE_HEART_RATE.ordinal(), output.getSelectedItemPosition());
        output.setSelection(VoiceSample.DISTANCE.ordinal());
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        AudioEvent changed = stored(EventOutputType.VOICE).get(1);
        // Only the output changes; the trigger value of 600000 ms, i.e. 10 minutes, is kept.
        assertEquals("DISTANCE", changed.output);
        assertEquals(600000, changed.triggerValue);

        // back on the list the change shows
        host.pause().stop().start().resume();
        // After resume the list is laid out again, so row 1 is rebound with the new output.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1200);
        assertEquals("Distance every 10 minutes", text(list, 1, R.id.title));
    }

    @Test
    public void audioFeedbackSettings() {
        // the sound screen: its switch stores PREF_AUDIO_ENABLE_SOUND and greys out the events
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        AppCompatActivity sound = feedbackScreen(true).get();
        RecyclerView list = sound.findViewById(R.id.event_list);
        assertEquals("Above 120 bpm", text(list, 0, R.id.title));
        assertEquals("\"High tone\" sound", text(list, 0, R.id.preview));
        SwitchCompat enable = sound.findViewById(R.id.enable);
        assertTrue(enable.isChecked());
        enable.performClick();
        assertFalse(prefs.getBoolean("PREF_AUDIO_ENABLE_SOUND", true));
        // Switching sound off also disables the button for adding events.
        assertFalse(sound.findViewById(R.id.add_event).isEnabled());
        // Laid out again so the rows are rebound in their disabled state.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1200);
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toggle).isEnabled());

        // the voice screen: a tap on the row switches voice feedback off and the switch follows
        AppCompatActivity voice = feedbackScreen(false).get();
        // The tap goes to the layout around the switch, not to the switch itself, and still flips
        // it.
        voice.findViewById(R.id.enable_layout).performClick();
        assertFalse(prefs.getBoolean("PREF_AUDIO_ENABLE_VOICE", true));
        assertFalse(((SwitchCompat) voice.findViewById(R.id.enable)).isChecked());
    }

    @Test
    public void speakingVoiceMessage() {
        // The app opens the speech engine but has no call that speaks yet; what it would say for
        // the seeded distance event goes through the engine's TextToSpeech here.
        Context context = RuntimeEnvironment.getApplication();
        SpeechEngine engine = new SpeechEngine(context);
        // The shadow shows which listener the engine's TextToSpeech reports its initialisation to.
        ShadowTextToSpeech tts = shadowOf(engine.tts);
        assertSame(SpeechInitListener.INSTANCE, tts.getOnInitListener());
        EnumMap<VoiceSample.VoiceMetric, Object> metrics = new EnumMap<>(VoiceSample.VoiceMetric.class);
        // Only DISTANCE is filled in: 5 is worded as "Distance 5 kilometers".
        metrics.put(VoiceSample.VoiceMetric.DISTANCE, 5);
        String text = VoiceMessages.buildVoiceText(context, VoiceSample.DISTANCE, metrics);
        // The shadow records the spoken text without a real speech engine.
        engine.tts.speak(text, TextToSpeech.QUEUE_ADD, null, "1");
        assertEquals("Distance 5 kilometers", tts.getLastSpokenText());
    }

    @Test
    public void playingSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SoundPlayer player = new SoundPlayer();

        // a sound file plays once SoundPool has loaded it
        player.play(context, SoundEffect.LOST);
        // soundPool is private, so reflection reads it to reach its shadow.
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(player);
        // play has only started loading the file; nothing plays before the load is reported.
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.lost));
        // A successful load report makes the same resource play.
        shadowOf(soundPool).notifyResourceLoaded(R.raw.lost, true);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.lost));

        // a generated tone: 0.9 s of 16-bit samples at 16 kHz are written to an AudioTrack
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte the shadow AudioTrack is given, in the order written.
        ShadowAudioTrack.OnAudioDataWrittenListener listener =
                (track, audioData, format) -> written.write(audioData, 0, audioData.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            player.play(context, SoundEffect.HIGH_PTICH);
        } finally {
            // Removed in finally so that the static listener does not collect writes made by other
            // tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        byte[] tone = SoundCache.toneCache.get(493.883f);
        // 0.9 s × 16000 samples/s = 14400 samples of 2 bytes each, so 28800 bytes.
        assertEquals(2 * 14400, tone.length);
        // The bytes written to the track equal the cached tone byte for byte.
        assertArrayEquals(tone, written.toByteArray());
    }
}
