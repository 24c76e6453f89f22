/*
 * Timestamped float reading, plus three shared scales that encode such values as shorts in
 * 0..1500.
 */
package app.data;

public class ScalarReading extends TimestampedSample implements FloatReading {
    /**
     * 1500 steps over 0..15 give 0.01 per step; MID_RANGE gives 54 / 1500 = 0.036 per step.
     */
    public static final LinearScale LOW_RANGE = new LinearScale(0, 15, (short) 1500);
    public static final LinearScale MID_RANGE = new LinearScale(0, 54, (short) 1500);
    /**
     * The upper bound is 15 passed through Units.msToMph.
     */
    public static final LinearScale HIGH_RANGE = new LinearScale(0, (float) Units.msToMph.convert(15), (short) 1500);
    public float value;

    @Override
    public float getValue() {
        return value;
    }

    public ScalarReading() {
        value = 0;
    }

    public ScalarReading(float value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

}
