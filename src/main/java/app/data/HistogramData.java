/*
 * Holds time spent at each value in counts, indexed from startOffset, together with per-segment
 * bins of min, max and average per time bucket. onDataReady reads a requested time window from one
 * segment's bins and writes merged samples into a SampleBuffer, collapseFactor buckets per sample.
 * computeSummary derives zone and group durations, percentages and a mean ratio from bounds, and
 * caches them behind the computed flag, which setBounds clears. binAt creates bins on demand.
 */
package app.data;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class HistogramData implements DataCallback
{
  /**
   * Zone limits as values. computeSummary needs at least eight, with zone i running from
   * bounds[i−1] to bounds[i]−1.
   */
  public int[] bounds;
  /**
   * Slot i holds time at value i + startOffset.
   */
  public long[] counts;
  /**
   * Time outside counts. It is included in totalWithExtra, and its share fills the last slot of
   * both percent arrays.
   */
  public long extra;
  public short startOffset;
  public short span;
  public short step;
  /**
   * Bucket length for bins: session time t falls in bucket t / bucketSize.
   */
  public int bucketSize;
  public List<Bin> bins;

  /**
   * One entry per time bucket; a negative average marks a bucket without data.
   */
  public static class Bin
  {
    public short[] mins;
    public short[] maxs;
    public short[] avgs;
  }

  // computed values
  public boolean computed;
  public long total;
  public long totalWithExtra;
  public long[] zoneDurations;
  public long[] groupDurations;
  public float[] zonePercent;
  public float[] groupPercent;
  public float ratio;

  @Override
  public void onDataReady(final HistogramParams params, final SampleBuffer results)
  {
    long startTime = params.startTime;
    long endTime = params.startTime + params.duration;
    int collapseFactor = params.collapseFactor;
    // A factor of zero or less would never advance the loop, so it is rejected.
    if (collapseFactor <= 0) throw new IllegalArgumentException(StringUtils.concatInt("cF:", collapseFactor));
    int segmentIndex = params.segment;
    short[] avgs = bins.get(segmentIndex).avgs;
    int bucketCount = avgs.length;
    long sampleInterval = bucketSize;

    // Example with bucketSize 1000, start 2500 and duration 5000: rowStart 2, headerLen 500,
    // rowEnd 7, footerLen 500, six rows.
    int rowStart = (int) (startTime / sampleInterval);
    long headerLen = startTime % sampleInterval;
    int rowEnd = (int) (endTime / sampleInterval);
    long footerLen = sampleInterval - (endTime % sampleInterval);
    // An end that falls exactly on a bucket boundary leaves nothing to trim.
    if (footerLen == sampleInterval) footerLen = 0;
    // A window past the data is cut to the last bucket, which then keeps its full length.
    if (rowEnd >= bucketCount) {
      rowEnd = bucketCount - 1;
      footerLen = 0; // passes last sample, no last correction
    }
    int i0, i1, nSamples = rowEnd - rowStart + 1;

    while (nSamples > 0 && rowStart <= rowEnd) {
      final TimedSampleStats tdc = results.nextSample();
      int d, sC = 0;
      // With six rows and factor 4, the first sample takes rows 2–5 and the second takes rows 6–7.
      if (nSamples >= collapseFactor) {
        d = collapseFactor;
      }
      else d = nSamples; // last sample with < f

      // generate some counters
      int mD1 = Integer.MAX_VALUE, mD2 = Integer.MIN_VALUE, count = 0; // count is a different counter
      float mD3 = 0, dD;
      i0 = rowStart;
      i1 = rowStart + d;
      final Bin bin = bins.get(segmentIndex);
      final short[] mins = bin.mins;
      final short[] maxs = bin.maxs;
      final short[] avgs1 = bin.avgs;

      while (i0 < i1) {
        dD = avgs1[i0];
        // Buckets with a negative average are left out of min, max and average, but sC still
        // counts them toward the length.
        if (dD >= 0) {
          int dD1 = mins[i0], dD2 = maxs[i0];
          if (dD1 < mD1) mD1 = dD1;
          if (dD2 > mD2) mD2 = dD2;
          mD3 += dD;
          ++count;
        }
        ++i0;
        ++sC;
      }
      // A group with no valid bucket reports −1 for min, max and average.
      if (count == 0) {
        tdc.min = -1;
        tdc.max = -1;
        tdc.average = -1f;
      }
      else {
        tdc.min = (short) mD1;
        tdc.max = (short) mD2;
        tdc.average = mD3 / count;
      }
      tdc.length = bucketSize * sC;
      // The header is trimmed while results.size is 1, and the footer only for a final group
      // shorter than collapseFactor; in the example the second sample becomes 2000 − 500 = 1500.
      if (results.size == 1) tdc.length -= headerLen;
      else if (nSamples < collapseFactor) tdc.length -= footerLen;

      rowStart += d;
      nSamples -= d;
    }
    results.counts = bounds;
  }

  /**
   * Runs once until setBounds resets computed. An empty histogram gets zero-filled arrays, zero
   * totals and a ratio of 0.
   */
  public final void computeSummary() {
    if (computed) return;
    // Each percent array has one more slot than its durations, holding the share of extra.
    zoneDurations = new long[9];
    zonePercent = new float[10];
    groupDurations = new long[3];
    groupPercent = new float[4];
    if (!isEmpty()) {
      long normal = 0;
      for (int i = 0; i < 9; ++i) {
        final int lo = (i == 0) ? 0 : bounds[i - 1];
        // Zone 0 starts at 0 and zone 8 ends at 9999. Subtracting startOffset turns values into
        // count indices, and sumRange clips them.
        final int hi = (i == 8) ? (9999) : (bounds[i] - 1);
        final long s = sumRange(counts, lo - startOffset, hi - startOffset, false);
        zoneDurations[i] = s;
        // normal is the value-weighted time of zones 3–5, so ratio is their time-weighted mean:
        // 1000 at 120 plus 3000 at 130 gives 510000 / 4000 = 127.5.
        if (i >= 3 && i <= 5) normal += sumRange(counts, lo - startOffset, hi - startOffset, true);
        sumRange(counts, lo - startOffset, hi - startOffset, true);
      }
      groupDurations[0] = sumRange(zoneDurations, 0, 2, false);
      groupDurations[1] = sumRange(zoneDurations, 3, 5, false);
      groupDurations[2] = sumRange(zoneDurations, 6, 8, false);
      total = 0;
      for (final long c : counts) total += c;
      totalWithExtra = total + extra;
      ratio = groupDurations[1] > 0 ? ((float) normal / groupDurations[1]) : 0f;
      // Example: a zone holding 1000 out of a total of 3000 with extra 1000 gives 25%, and extra's
      // own share is also 25%.
      float p = (float) ((double) (extra * 100) / (double) totalWithExtra);
      for (int i = 0; i < zoneDurations.length; ++i) {
        zonePercent[i] = (float) ((double) (zoneDurations[i] * 100) / (double) totalWithExtra);
      }
      zonePercent[zonePercent.length - 1] = p;
      for (int i = 0; i < groupDurations.length; ++i) {
        groupPercent[i] = (float) ((double) (groupDurations[i] * 100) / (double) totalWithExtra);
      }
      groupPercent[groupPercent.length - 1] = p;
    }
    else {
      ratio = 0f;
      totalWithExtra = total = 0;
    }
    computed = true;
  }

  /**
   * Returns −1 for a missing segment or array, or for a time outside it; with bucketSize 1000,
   * time 2500 reads bucket 2.
   */
  public short valueAt(final int segmentIndex, final long sessionTime) {
    if (bins == null || segmentIndex < 0 || segmentIndex >= bins.size()) return -1;
    final short[] avgs = bins.get(segmentIndex).avgs;
    if (avgs == null) return -1;
    final int i = (int) (sessionTime / bucketSize);
    if (i < 0 || i >= avgs.length) return -1;
    return avgs[i];
  }

  /**
   * Pads the list with empty bins up to index, so binAt(3) on a fresh histogram creates four bins.
   */
  public final Bin binAt(final int index) {
    if (bins == null) bins = new ArrayList<>(5);
    while (bins.size() <= index) bins.add(new Bin());
    return bins.get(index);
  }

  /**
   * True only when offset, step and span are not positive, bounds and counts are null or empty,
   * extra is 0, and every bin's three arrays are null or empty.
   */
  public boolean isEmpty() {
    boolean f = startOffset <= 0 && step <= 0 && span <= 0 && (bounds == null || bounds.length == 0) &&
                (counts == null || counts.length == 0) && extra == 0;
    if (!f) return false;
    if (bins != null) {
      for (Bin b : bins) {
        f &= (b.mins == null || b.mins.length == 0) && (b.maxs == null || b.maxs.length == 0) &&
             (b.avgs == null || b.avgs.length == 0);
        if (!f) break;
      }
    }
    return f;
  }

  // new bounds invalidate the computed summary
  public void setBounds(final int[] b) {
    computed = false;
    bounds = b;
  }

  /**
   * Sums data[start..end] inclusive after clipping both ends to the array, and returns 0 when end
   * is below 0 or start is past the end. When weighted, each entry is multiplied by index +
   * startOffset, using this histogram's offset whatever array is passed.
   */
  public final long sumRange(final long[] data, int start, int end, final boolean wights) {
    final int len = data.length;
    if (end < 0) return 0;
    final int k = startOffset;
    if (start < 0) start = 0;
    else if (start >= len) return 0;
    if (end >= len) end = len - 1;
    long sum = 0;
    for (; start <= end; ++start) {
      if (wights) sum += ((start + k) * data[start]);
      else sum += data[start];
    }
    return sum;
  }
}
