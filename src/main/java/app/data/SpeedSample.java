/*
 * Speed sample whose speed value also serves as its scale, with three fixed 3000-step ranges.
 */
package app.data;

/**
 * Sample of speed data
 */
public class SpeedSample extends TimestampedSample implements Scalable {
    static public final LinearScale RANGE_MS = new LinearScale(0f, 30f, (short) 3000);
    /**
     * 108 is 30 × 3.6, the same top speed as RANGE_MS.
     */
    static public final LinearScale RANGE_KMH = new LinearScale(0f, 108f, (short) 3000);
    static public final LinearScale RANGE_DEFAULT = new LinearScale(0f, (float) Units.msToMph(30.0), (short) 3000);

    public float speed = 0.0f;

    @Override
    public float getScale() {
        return speed;
    }

    public SpeedSample() {
    }

    public SpeedSample(float speed, long timestamp) {
        this.speed = speed;
        this.timestamp = timestamp;
    }
}
