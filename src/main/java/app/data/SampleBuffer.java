/*
 * Pool of TimedSampleStats that only grows: nextSample hands out the entry at index size and
 * creates one only when the pool runs out, so setting size back to 0 reuses the same objects.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

public class SampleBuffer {
    public final List<TimedSampleStats> pool = new ArrayList<>();
    public int size;

    public short min;
    public short max;

    public int[] counts;

    public TimedSampleStats nextSample() {
        TimedSampleStats out;
        if (size < pool.size()) {
            // A reused entry still holds the values it had before.
            out = pool.get(size);
        }
        else {
            out = new TimedSampleStats();
            pool.add(out);
        }
        size++;
        return out;
    }

    public TimedSampleStats sampleAt(int i) {
        // Only the first size entries count as valid, even when the pool holds more.
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException(new StringBuilder().append("must be 0..")
                    .append(size - 1)
                    .append("; is:")
                    .append(i).toString());
        }
        return pool.get(i);
    }
}
