package app.data;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The bounds of heart rate values which are used to compute the different areas.
 *
 */
public class ZoneBounds {

    /** maps each of the nine buckets to one of three groups */
    public static final int[] ZONE_GROUPS = new int[] {
            0, 0, 0,
            1, 1, 1,
            2, 2, 2
    };

    public static int getUpperBoundary(int[] boundaries) {
        // boundaries[5] is the rounded max + 1 and boundaries[2] is the rounded min. A null array
        // gives 0.
        return boundaries != null ? boundaries[5] - 1 : 0;
    }

    public static int getLowerBoundary(int[] boundaries) {
        return boundaries != null ? boundaries[2] : 0;
    }

    /**
     * The lower and upper limit of the middle range.
     */
    public float min;
    public float max;

    /** outer thresholds below and above the middle range */
    public short low, high;

    /** factors for the transition areas below, within and above the middle range, clamped to [0..1] */
    public float lowFactor = 0.15f, midFactor = 0.15f, highFactor = 0.15f;

    public ZoneBounds(short low, short high) {
        this.low = low;
        this.high = high;
    }

    /**
     * This returns the count of leading bounds at or below hr, from 0 to length. It relies on
     * zoneBounds being ascending.
     */
    public static int findZoneIndex(short hr, int[] zoneBounds) {
        int i;
        for (i = 0; i < zoneBounds.length; i++) {
            if (hr < zoneBounds[i]) {
                break;
            }
        }
        return i;
    }

    public ZoneBounds setRange(short min, short max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ZoneBounds setAllFactors(float newZoneHeightMultiplier) {
        lowFactor = newZoneHeightMultiplier;
        midFactor = newZoneHeightMultiplier;
        highFactor = newZoneHeightMultiplier;
        return this;
    }

    public final int roundToInt(float f) {
        // Adding 0.5 before truncating rounds halves up for non-negative values. For example, 2.5
        // gives 3.
        return (int) (0.5f + f);
    }

    /**
     * Sanitizes the range, thresholds and factors and computes the eight ascending zone boundaries.
     *
     * @return the computed array of 8 boundaries
     */
    public int[] computeBoundaries() {

        // some sanity checks + correction
        if (this.min > this.max) {
            float v = this.min;
            this.min = this.max;
            this.max = v;
        }
        if (this.low > this.min) {
            this.low = (short) this.min;
        }
        // Clamping max to high can drop it below min, and the sort below then restores ascending
        // order. The sort also truncates min and max to whole numbers.
        if (this.max > this.high) {
            this.max = this.high;
        }
        if (this.low > this.min || this.min > this.max || this.max > this.high) {
            ArrayList<Short> l = new ArrayList<Short>(4);
            l.add(this.low);
            l.add((short) this.min);
            l.add((short) this.max);
            l.add(this.high);
            Collections.sort(l);

            this.low = l.get(0);
            this.min = l.get(1);
            this.max = l.get(2);
            this.high = l.get(3);
        }

        // scale the factors into [0..1] if not so
        if (this.lowFactor < 0) {
            this.lowFactor = 0;
        }
        if (this.lowFactor > 1) {
            this.lowFactor = 1;
        }
        if (this.midFactor < 0) {
            this.midFactor = 0;
        }
        if (this.midFactor > 1) {
            this.midFactor = 1;
        }
        if (this.highFactor < 0) {
            this.highFactor = 0;
        }
        if (this.highFactor > 1) {
            this.highFactor = 1;
        }

        // For example, take low 60, min 100, max 140, high 180 and all factors 0.15. Each step is
        // 6, giving 88, 94, 100, 106, 135, 141, 147, 153.
        float range = this.max - this.min;
        float tmp1 = this.min - this.low;
        float tmp2 = this.high - this.max;

        int[] array = new int[8];
        if (lowFactor > 0) {
            float step = tmp1 * lowFactor;
            array[0] = roundToInt(this.min - step - step);
            array[1] = roundToInt(this.min - step);
            array[2] = roundToInt(this.min);
        }
        else {
            // A zero factor collapses the transition boundaries onto the range edge, which leaves
            // those buckets empty.
            array[2] = array[1] = array[0] = roundToInt(this.min);
        }

        if (midFactor > 0) {
            float step = range * midFactor;
            array[3] = roundToInt(this.min + step);
            // The +1 puts hr == max itself into bucket 5, since findZoneIndex tests hr < bound.
            array[5] = roundToInt(this.max) + 1;
            array[4] = roundToInt(array[5] - step);
        }
        else {
            array[3] = array[2];
            array[4] = array[5] = roundToInt(this.max) + 1;
        }

        if (highFactor > 0) {
            float step = tmp2 * highFactor;
            array[6] = roundToInt(array[5] + step);
            array[7] = roundToInt(array[5] + step + step);
        }
        else {
            array[6] = array[7] = array[5];
        }

        return array;
    }

}
