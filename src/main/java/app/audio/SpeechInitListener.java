/*
 * A single shared TextToSpeech init listener whose callback ignores the status it receives.
 */
package app.audio;

import android.speech.tts.TextToSpeech;

public final class SpeechInitListener implements TextToSpeech.OnInitListener
{
    public static final SpeechInitListener INSTANCE;

    @Override
    public final void onInit(int status) {
    }

    static
    {
        INSTANCE = new SpeechInitListener();
    }
}
