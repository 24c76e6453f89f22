/*
 * Finds low and high cut-off values in an ascending sorted values array, using a histogram over
 * its range. buildHistogram must succeed first, since both percentile methods read counts.
 * findCutoffBin walks in from one end and absorbs small clusters set apart by runs of empty bins.
 * The values in the bins it skips decide how far into the sorted array to step.
 */
package app.ride.muddle;

public class PercentileCalculator {
    public double[] values;
    public Binning binning;
    public int[] counts;

    public static class Binning {
        public final double start;
        public final int binCount;
        public final double width;

        /**
         * width is the whole range end - start, not the width of one bin; buildHistogram
         * multiplies by binCount to pick a bin.
         */
        public Binning(double start, double end, int binCount) {
            this.start = start;
            this.binCount = binCount;
            double naturalWidth = end - start;
            if (naturalWidth <= 0.0d) {
                throw new IllegalArgumentException("naturalWidth<=0");
            }
            this.width = naturalWidth;
        }
    }

    /**
     * Reads values[0] as the minimum and the last value as the maximum. A range under 0.01 returns
     * null and leaves binning and counts unchanged.
     */
    public int[] buildHistogram(int binCount) {
        double min = values[0];
        double max = values[values.length - 1];
        if ((max - min) < 0.01d) {
            return null;
        }
        this.binning = new Binning(min, max, binCount);
        this.counts = new int[binCount];

        for (double value : values) {
            // E.g. range 0 to 10 with 5 bins: 4 maps to bin 2, and the maximum 10 maps to 5, which
            // is clamped to bin 4.
            int bin = Math.min(binCount - 1, (int) Math.floor(((value - binning.start) / binning.width) * binCount));
            this.counts[bin]++;
        }
        return counts;
    }

    public PercentileCalculator() {
    }

    /**
     * Skips the values in bins above the top cutoff, at least upper percent of them. E.g. 100
     * values, upper 5 and no skipped bins give values[94].
     */
    public double upperPercentile(float upper, float lower, int stabilityThreshold) {
        int lowerBinIndex = findCutoffBin(lower / 100f, stabilityThreshold, false);
        int lowerCount = 0;
        for (int i = lowerBinIndex + 1; i < this.counts.length; i++) {
            lowerCount += this.counts[i];
        }
        final int targetLowerCount = Math.round((float) values.length * upper / 100f);
        if (lowerCount < targetLowerCount) {
            lowerCount = targetLowerCount;
        }
        double max = this.values[this.values.length - 1];
        double v = this.values[this.values.length - lowerCount - 1];
        return v;
    }

    /**
     * Mirror of upperPercentile from the bottom, e.g. 100 values, lower 5 and no skipped bins give
     * values[5].
     */
    public double lowerPercentile(float lower, float upper, int stabilityThreshold) {
        int upperBinIndex = findCutoffBin(upper / 100f, stabilityThreshold, true);
        int upperCount = 0;
        for (int i = 0; i < upperBinIndex; i++) {
            upperCount += this.counts[i];
        }
        final int targetUpperCount = Math.round((float) values.length * lower / 100f);
        if (upperCount < targetUpperCount) {
            upperCount = targetUpperCount;
        }
        double min = this.values[0];
        double v = this.values[upperCount];
        return v;
    }

    /**
     * A bin is absorbed only if at least threshold empty bins come before it and the total stays
     * at or below round(n * targetPercent). The far edge bin is never absorbed, because reachedEnd
     * fires on it first.
     */
    public final int findCutoffBin(float targetPercent, int threshold, boolean startFromZero) {
        int peakSearchStart;
        int searchDirection;
        int targetCount = Math.round((float) this.values.length * targetPercent);
        if (startFromZero) {
            searchDirection = 1;
            peakSearchStart = 0;
        } else {
            searchDirection = -1;
            peakSearchStart = this.counts.length - 1;
        }
        int cumulativeCount = this.counts[peakSearchStart];
        if (cumulativeCount >= targetCount) {
            return peakSearchStart;
        }
        while (true) {
            int i = peakSearchStart + searchDirection;
            boolean reachedEnd = false;
            int zeroStreak = 0;
            while (true) {
                if (startFromZero) {
                    reachedEnd = i >= this.counts.length - 1;
                } else {
                    reachedEnd = i <= 0;
                }
                if (!reachedEnd) {
                    if (this.counts[i] > 0) {
                        break;
                    }
                    zeroStreak++;
                    i += searchDirection;
                } else {
                    return peakSearchStart;
                }
            }
            if (zeroStreak < threshold) {
                return peakSearchStart;
            }
            // E.g. counts {1,0,0,0,2,40,9}, target 5, threshold 3: bin 4 joins (total 3), then bin
            // 5 follows with no gap, so 4 is returned.
            if ((this.counts[i] + cumulativeCount) > targetCount) {
                return peakSearchStart;
            } else {
                cumulativeCount += this.counts[i];
                peakSearchStart = i;
            }
        }
    }
}
