package app.audio;

// This type of output can be generated for an audio event
public enum EventOutputType
{
    /**
     * These names are stored in the database, so renaming one breaks existing rows.
     */
    VOICE,      // output will be a VoiceSample
    AUDIO       // output will be a SoundEffect
}
