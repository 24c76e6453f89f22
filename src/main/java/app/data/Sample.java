/*
 * Aggregates a run of values as min, max and a length-weighted sum, with a negative sum marking a
 * pseudo-sample that carries only a length. merge folds a following sample into this one, and
 * rescale stretches one to a new length while keeping its average. toStats caches a SampleStats
 * view, which rescale and merge discard once the values change.
 */
package app.data;

/**
 * Aggregated sample (min, max, sum) over a length. Not thread-safe.
 */
public class Sample {
    /**
     * minimum value
     */
    public short min;

    /**
     * maximum value
     */
    public short max;

    /**
     * sum (to calculate an average)
     */
    public long weightedSum;

    public long length;

    /**
     * Cached result of toStats, or the stats passed to the constructor; set back to null whenever
     * the sum changes.
     */
    public SampleStats stats;

    /**
     * Cached stats are not copied, so the copy rebuilds them on its first toStats call.
     */
    public Sample(Sample other) {
        min = other.min;
        max = other.max;
        weightedSum = other.weightedSum;
        length = other.length;
    }


    public void rescale(long newDuration) {
        if (isPseudo()) {
            length = newDuration;
        }
        else {
            // Scales the sum by the length ratio so the average stays put: sum 600 over length 10,
            // rescaled to 20, becomes 1200, still averaging 60.
            double f = (double) newDuration / (double) length;
            weightedSum = Math.round(weightedSum * f);
            length = newDuration;
            stats = null;
        }
    }

    public boolean isPseudo() {
        return weightedSum < 0;
    }

    public Sample(short value, long length) {
        min = value;
        max = value;
        this.length = length;
        // A negative value gives a negative sum, so the result counts as a pseudo-sample.
        weightedSum = (long) value * length;
    }

    /** pseudo-sample */
    public Sample(long length) {
        min = -1;
        max = -1;
        this.length = length;
        weightedSum = -1;
    }

    /**
     * create full or pseudo sample
     * @param stats
     * @param length length
     */
    public Sample(SampleStats stats, long length) {
        this.length = length;
        this.stats = stats;
        if (stats.isPseudo()) {
            min = -1;
            max = -1;
            weightedSum = -1;
        }
        else {
            stats.checkNotPseudo();
            min = stats.min;
            stats.checkNotPseudo();
            max = stats.max;
            stats.checkNotPseudo();
            // Rebuilds the sum from the average: average 12.5 over length 4 gives 50.
            weightedSum = Math.round(stats.average * (double) length);
        }
    }

    /**
     * Changes this sample in place and returns it; next is left as it was.
     */
    public Sample merge(Sample next) {
        if (isPseudo()) {
            if (next.isPseudo()) {
                length += next.length;
            } else {
                // A pseudo-sample taking real data spreads next's average over both lengths:
                // pseudo length 5 plus average 10 over 5 ends as sum 100 over 10.
                long oldDuration = length;
                long addDuration = next.length;

                min = next.min;
                max = next.max;
                weightedSum = next.weightedSum;
                length = next.length;

                rescale(oldDuration + addDuration);

                stats = null;
            }
        } else {
            if (next.isPseudo()) {
                // A following pseudo-sample only lengthens this one; the average is kept.
                rescale(length + next.length);
            } else {
                min = min > next.min ? next.min : min;
                max = max < next.max ? next.max : max;
                // Adding the sums gives a length-weighted average: average 10 over 2 plus average
                // 40 over 1 yields 60 over 3, which is 20.
                weightedSum += next.weightedSum;

                length += next.length;

                stats = null;
            }
        }
        return this;
    }

    public final void checkNotPseudo() {
        if (isPseudo())
            throw new IllegalStateException("sample is pseudo-sample");
    }

    @Override
    public String toString() {
        if (isPseudo()) {
            return new StringBuilder().append("Sample{(pseudo), len=")
                    .append(length).append("}").toString();
        } else {
            return new StringBuilder().append("Sample{min=").append(min)
                    .append(", max=").append(max).append(", avg=")
                    .append(getAverage())
                    .append(", len=")
                    .append(length).append('}').toString();
        }
    }

    public float getAverage() {
        checkNotPseudo();
        // A zero length returns 0 instead of dividing.
        if (length == 0)
            return 0;
        return (float) weightedSum / (float) length;
    }

    public SampleStats toStats() {
        if (stats == null) {
            if (isPseudo()) {
                stats = new SampleStats();
            }
            else
                stats = new SampleStats(min, max, getAverage());
        }
        return stats;
    }
}
