/*
 * Holds one shared instance and static tone data: a sample array sized once at class load, a cache
 * of byte arrays keyed by frequency, and four envelope levels that callers may change.
 */
package app.audio;

import java.util.HashMap;

public final class SoundCache
{
    public static final SoundCache INSTANCE;
    public static double attackLevel;
    public static double releaseLevel;
    public static double sustainLevel;
    public static double decayLevel;
    public static final int SAMPLE_COUNT;
    public static final double[] samples;
    public static final HashMap<Float, byte[]> toneCache;


    static
    {
        attackLevel = 1/20.0d;
        releaseLevel = 1/20.0d;
        sustainLevel = 0.3d;
        decayLevel = 0.3d;

        INSTANCE = new SoundCache();
        // 0.9 × 16000 gives 14,400 samples.
        SAMPLE_COUNT = (int)Math.floor(0.9 * 16000);
        samples = new double[SAMPLE_COUNT];

        attackLevel = 1/20.0d;
        releaseLevel = 1/20.0d;
        sustainLevel = 0.3d;
        decayLevel = 0.3d;

        toneCache = new HashMap<>();
    }

}
