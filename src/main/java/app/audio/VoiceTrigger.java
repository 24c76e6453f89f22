/*
 * Each trigger carries a title resource, a summary resource id (0 for the time and distance
 * triggers), an argument array and a formatter from VoiceMessages for its value. The time and
 * distance triggers each hold one default argument. The heart-range triggers hold none but have a
 * summary resource.
 */
package app.audio;

import org.myworkouts.R;

// Conditions that trigger an audio event during a workout
public enum VoiceTrigger
{
    AFTER_TIME(R.string.voice_display_after_time, 0, new Object[]{5000}, VoiceMessages.durationFormatter),
    ONCE_TIME(R.string.voice_display_once_time, 0, new Object[]{10000}, VoiceMessages.durationFormatter),
    /**
     * Distance arguments are Double while time arguments are Integer, so code reading args must
     * cast per trigger.
     */
    AFTER_DISTANCE(R.string.voice_display_after_distance, 0, new Object[]{1.0}, VoiceMessages.distanceFormatter),
    ONCE_DISTANCE(R.string.voice_display_once_distance, 0, new Object[]{1.0}, VoiceMessages.distanceFormatter),

    BELOW_MIN_HEART_RANGE(R.string.sound_display_below_min_heart_range,
                          R.string.sound_display_below_min_heart_range_value, new Object[]{}, VoiceMessages.defaultFormatter),
    ABOVE_MAX_HEART_RANGE(R.string.sound_display_above_max_heart_range,
            R.string.sound_display_above_max_heart_range_value, new Object[]{}, VoiceMessages.defaultFormatter),

    ;

    public final int titleResId;
    public final int summaryResId;
    public final Object[] args;
    public final VoiceMessages.ValueFormatter parameter;


    VoiceTrigger(int titleResId, int summaryResId, Object[] args,
                 VoiceMessages.ValueFormatter parameter)
    {
        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
        this.args = args;
        this.parameter = parameter;
    }
}
