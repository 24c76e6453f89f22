/*
 * Names the sound effects a user can choose. Each pairs a source kind with display text and
 * source-specific data: a GeneratedTone for generated sounds, a SoundResource for files, and an
 * empty string for notification sounds.
 */
package app.audio;

import org.myworkouts.R;

public enum SoundEffect
{
    FROM_NOTIFICATIONS(SoundSource.FROM_NOTIFICATIONS, "", R.string.sound_display_from_notifications),
    LOW_PITCH(SoundSource.GENERATED, GeneratedTone.LOW_PITCH, R.string.sound_display_low_pitch),
    HIGH_PTICH(SoundSource.GENERATED, GeneratedTone.HIGH_PITCH, R.string.sound_display_high_pitch),
    LOST(SoundSource.FILE, SoundResource.LOST, R.string.sound_display_lost);

    public final SoundSource source;
    public final int displayResId;
    public final Object data;


    SoundEffect(SoundSource source, Object data, int displayResId)
    {
        this.source = source;
        this.data = data;
        this.displayResId = displayResId;
    }


    public static enum SoundSource
    {
        FILE,
        GENERATED,
        FROM_NOTIFICATIONS
    }
}
