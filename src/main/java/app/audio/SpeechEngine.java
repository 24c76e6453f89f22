/*
 * Creates a text-to-speech engine for the given context, using the shared listener whose init
 * callback does nothing.
 */
package app.audio;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.concurrent.atomic.AtomicInteger;

public final class SpeechEngine
{
    public final TextToSpeech tts;


    public SpeechEngine(Context context)
    {
        this.tts = new TextToSpeech(context, SpeechInitListener.INSTANCE);
        AtomicInteger utteranceCounter = new AtomicInteger();
    }
}
