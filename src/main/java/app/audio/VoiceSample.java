/*
 * Lists what a voice cue can speak, each with display text and the metrics it covers; CURRENT_TIME
 * covers both time and distance. Each metric carries a key, a formatter from VoiceMessages and a
 * default value.
 */
package app.audio;

import org.myworkouts.R;

public enum VoiceSample
{
    CURRENT_TIME(R.string.voice_display_current_time, VoiceSample.VoiceMetric.TIME, VoiceSample.VoiceMetric.DISTANCE),
    AVERAGE_HEART_RATE(R.string.voice_display_average_heart_rate, VoiceSample.VoiceMetric.AVERAGE_HEART_RATE),
    DISTANCE(R.string.voice_display_distance, VoiceSample.VoiceMetric.DISTANCE),

    ;

    // Display name of the sample
    public final int displayResId;
    // Metrics spoken for this sample
    public final VoiceMetric[] metrics;

    VoiceSample(int displayResId, VoiceMetric... metricsEnums)
    {
        this.displayResId = displayResId;
        this.metrics = metricsEnums;
    }


    public enum VoiceMetric
    {
        /**
         * 5*60000 gives 300000. Defaults are stored as Object holding Integer, so readers must
         * cast them.
         */
        TIME("time", VoiceMessages.durationFormatter, 5*60000),
        AVERAGE_HEART_RATE("average_heart_rate", VoiceMessages.defaultFormatter, 120),
        DISTANCE("distance", VoiceMessages.distanceFormatter, 1),
        ;

        public final String key;
        public final VoiceMessages.ValueFormatter parameter;
        public final Object defaultValue;


        VoiceMetric(String key, VoiceMessages.ValueFormatter parameter,
                    Object defaultValue)
        {
            this.key = key;
            this.parameter = parameter;
            this.defaultValue = defaultValue;
        }
    }
}
