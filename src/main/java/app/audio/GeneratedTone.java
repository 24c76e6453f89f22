/*
 * Lists two generated tones, each carrying a frequency and a channel count.
 */
package app.audio;

public enum GeneratedTone
{
    LOW_PITCH(391.995f, 0.4d, 2), HIGH_PITCH(493.883f, 0.4d, 2);

    public final float frequency;
    public final int channelCount;


    GeneratedTone(float frequency, double duration, int channelCount)
    {
        this.frequency = frequency;
        this.channelCount = channelCount;
    }
}
