/*
 * Buckets per-value seconds into at most six zones and derives each zone's share of the total time
 * in per-mille.
 */
package app.data;

/*
Number of seconds in each zone according to percentage thresholds, or heart rate ones
 */
public class ZoneHistogram {
    public final Sample[] zones;
    public final int[] zonePercents;
    public int totalTime = 0;

    public ZoneHistogram(long[] seconds, int[] thresholds, int offset) {
        zones = new Sample[6];
        int zone = 0;
        for (int i=0; i<seconds.length; i++) {
            // Entry i holds the seconds spent at value i + offset. The value is cast to short when
            // it is stored.
            int value = i + offset;
            // Thresholds are inclusive upper bounds and the zone only moves forward, so they must
            // ascend. Past the last zone, extra values pile into zone 5.
            while (value > thresholds[zone]) {
                if (zone < zones.length - 1) {
                    zone++;
                } else {
                    break;
                }
            }
            Sample sample = new Sample((short) value, seconds[i]);
            if (zones[zone] == null)  {
                zones[zone] = sample;
            } else {
                zones[zone].merge(sample);
            }
            totalTime += seconds[i];
        }
        zonePercents = new int[6];
        if (totalTime > 0) {
            // Each share is the difference of rounded cumulative totals, so rounding errors do not
            // add up. Lengths 1, 1, 1 of 3 give 333, 667, 1000, that is 333, 334, 333.
            long priorSum = 0;
            int last = 0;
            for (int i=0; i<zonePercents.length; i++) {
                priorSum += zones[i] != null ? zones[i].length : 0;
                int current = Math.round(1000.0f * priorSum / totalTime);
                zonePercents[i] = current - last;
                last = current;
            }
        }

    }
}
