package app.data;

/**
 * A single histogram and the group instances of the data it represents.
 *
 */
public class SampleHistogram {

    /**
     * The original array of histogram values.
     */
    public final long[] values;

    /**
     * The individual and computed boundaries.
     */
    public final int[] bounds;

    /**
     * The value represented by the first histogram entry.
     */
    public final int baseIndex;

    /**
     * The total number of samples that this histogram represents.
     */
    public int total;
    /**
     * The zone-wide groups.
     */
    public final Sample[] groups;

    /**
     * The buckets per zone.
     */
    public final Sample[] buckets;

    public SampleHistogram(long[] valuesIn, int[] bounds, int baseIndex) {
        this.values = valuesIn;
        this.bounds = bounds;
        this.baseIndex = baseIndex;
        this.total = 0;

        groups = new Sample[3];
        // Nine buckets cover the indices findZoneIndex returns, so bounds may hold at most eight
        // entries.
        buckets = new Sample[9];

        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0) {
                continue;
            }
            // Entry i stands for value i + baseIndex. For example, baseIndex 40 and i = 3 give 43.
            short value = (short) (i + baseIndex);
            int zoneIdx = ZoneBounds.findZoneIndex(value, bounds);
            Sample s = new Sample(value, values[i]);
            if (buckets[zoneIdx] == null) {
                buckets[zoneIdx] = s;
            }
            else {
                buckets[zoneIdx].merge(s);
            }
        }
        for (int i = 0; i < buckets.length; i++) {
            Sample s = buckets[i];
            if (s != null) {
                // Buckets that received no values stay null and add nothing to their group or to
                // total.
                int groupIdx = ZoneBounds.ZONE_GROUPS[i];
                if (groups[groupIdx] == null) {
                    groups[groupIdx] = new Sample(s);
                }
                else {
                    groups[groupIdx].merge(s);
                }
                // total adds the length of every non-null bucket.
                total += s.length;
            }
        }
    }
}
