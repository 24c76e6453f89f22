/*
 * Timestamped sample made of low, mid and high parts, with a 0 to 100 percent scale and a nullable
 * cached percent.
 */
package app.data;

/**
 * Represents percent sample of data, that consists of low, middle and high part.
 */
public class PercentSample extends TimestampedSample implements Identifiable {

    static public final LinearScale PERCENT_RANGE = new LinearScale(0f, 100f, (short) 30000);

    public float low, mid, high;

    public Float cachedPercent;

    public PercentSample() {
    }

    /**
     * The argument must really be a PercentSample, or the cast throws. The lock is only on this
     * sample, not on the source.
     */
    public synchronized void copyFrom(Identifiable item) {
        this.timestamp = item.getTimestamp();

        PercentSample sample = (PercentSample) item;
        this.low = sample.low;
        this.mid = sample.mid;
        this.high = sample.high;

        // The parts just changed, so the cached percent is reset to null and must be computed
        // again.
        cachedPercent = null;
    }

    public PercentSample(float low, float mid, float high, long timestamp) {
        this.low = low;
        this.mid = mid;
        this.high = high;
        this.timestamp = timestamp;
    }
}
