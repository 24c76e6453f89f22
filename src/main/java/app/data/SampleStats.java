/*
 * Holds min, max and average for a stretch of samples, with a negative average marking a
 * pseudo-sample that has no data. aggregate combines a window of these into one and ignores pseudo
 * entries.
 */
package app.data;

import java.util.List;

public class SampleStats {
    public short min;
    public short max;
    public float average;

    /**
     * pseudo-sample
     */
    public SampleStats() {
        min = 0;
        max = 0;
        average = -1;
    }

    public SampleStats(short min, short max, float average) {
        this.min = min;
        this.max = max;
        this.average = average;
    }

    /**
     * @param samples
     * @param start   inclusive
     * @param count   *including* start
     */
    public static SampleStats aggregate(List<SampleStats> samples, int start, int count) {
        // The window end is clipped to the list size, so a count that runs too far simply stops
        // early.
        int end = start + count;
        int sampleCount = samples.size();

        short min = Short.MAX_VALUE;
        short max = Short.MIN_VALUE;
        float average = 0;
        int validCount = 0;

        for (int i = start; i < end && i < sampleCount; i++) {
            SampleStats sample = samples.get(i);
            if (!sample.isPseudo()) {
                if (min > sample.min)
                    min = sample.min;
                if (max < sample.max)
                    max = sample.max;
                // Averages are summed without weighting: averages 10 and 20 plus one pseudo entry
                // give 30 over 2 valid entries, so 15.
                average += sample.average;
                validCount++;
            }
        }

        // If min is still at its start value, no valid entry was seen, so a pseudo result is
        // returned instead of dividing by zero.
        if (min < Short.MAX_VALUE) {
            return new SampleStats(min, max, average / (float) validCount);
        }
        else {
            return new SampleStats();
        }
    }

    public short roundedAverage() {
        checkNotPseudo();
        // Rounds to the nearest whole number; 12.5 becomes 13.
        return (short) Math.round(average);
    }

    public boolean isPseudo() {
        return average < 0.0;
    }

    public final void checkNotPseudo() {
        if (isPseudo())
            throw new IllegalStateException("sample is pseudo-sample");
    }

    @Override
    public String toString() {
        return isPseudo() ? "{(pseudo)}" : new StringBuilder().append("{min=").append(min)
                .append(", max=").append(max).append(", avg=")
                .append(average).append('}').toString();
    }
}
