/*
 * Maps an integer value to its fractional position inside one zone, where the zones are bounded by
 * minValue and an ascending thresholds array.
 */
package app.data;

/**
 * Calculates the progress of a value within zones delimited by thresholds.
 */
public class ProgressCalculator {

    public final int[] thresholds;
    public final int minValue;

    public int lastIndex = -1;
    public int currentIndex = -1;

    public long accumulated = 0l;
    public float lastValue = Float.NaN;

    public long startTime, endTime;

    public ProgressCalculator(int minValue, int[] thresholds) {
        this.minValue = minValue;
        this.thresholds = thresholds;
    }

    /**
     * Zone 0 spans minValue to thresholds[0], and zone n spans thresholds[n-1]+1 to thresholds[n].
     * With thresholds {120,150}, value 130 in zone 1 gives 9/29 ≈ 0.31. The index must be below
     * thresholds.length.
     */
    public final float zoneProgress(int value, int zoneIdx) {
        if (zoneIdx < 0 || Float.isNaN(zoneIdx)) {
            return Float.NaN;
        }
        if (zoneIdx == 0) {
            return fractionInRange(value, minValue, thresholds[0]);
        } else {
            return fractionInRange(value, thresholds[zoneIdx-1]+1, thresholds[zoneIdx]);
        }
    }

    /**
     * Clamps to 0 at or below left and to 1 at or above right. For example, (130, 100, 150) gives
     * 30/50 = 0.6.
     */
    public static float fractionInRange(int round, int left, int right) {
        if (round <= left) return 0f;
        if (round >= right) return 1f;
        if (left >= right) return 0.5f;
        return  (round - (float) left) / (right - (float) left);
    }
}
