/*
 * Maps floats in a fixed range to shorts in 0..steps and back by linear interpolation, clamping
 * any out-of-range input; LINEAR is an identity variant that only rounds.
 */
package app.data;

public class LinearScale implements ValueCodec {
    public static final float[] STEP_VALUES = new float[] {
            0.1f, 0.2f, 0.5f,
            1f, 2f, 5f,
            10f, 20f, 50f,
            100f, 200f, 500f, 1000f
    };

    /**
     * Overrides both conversions, so the zero range set by the private constructor never reaches a
     * division.
     */
    public static final LinearScale LINEAR = new LinearScale() {
        @Override
        public float toFloat(short value) {
            return value;
        }

        @Override
        public short toShort(float value) {
            return (short) Math.round(value);
        }
    };

    public final float min, max;
    public final float range;
    public final short steps;

    private LinearScale() {
        this.min = 0;
        this.max = 0;
        this.steps = 0;
        this.range = 0;
    }

    public LinearScale(float min, float max, short steps) {
        this.min = min;
        this.max = max;
        this.steps = steps;
        this.range = max - min;
    }

    @Override
    public float toFloat(short value) {
        // Clamps to 0..steps first; MID_RANGE (0..54, 1500 steps) turns 750 into 0 + 0.5 * 54 =
        // 27.
        if (value < 0)
            value = 0;
        else if (value > steps)
            value = steps;
        return min + (value / (float) steps) * range;
    }

    @Override
    public short toShort(float value) {
        // Clamps into min..max, then rounds the position; 27 in MID_RANGE gives round(27 / 54 *
        // 1500) = 750.
        if (value < min)
            value = min;
        else if (value > max)
            value = max;
        return (short) Math.round(((value - min) / range) * steps);
    }
}
