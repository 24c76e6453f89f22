/*
 * Turns a stream of timestamped short values into a multi-resolution history. Each value becomes a
 * Sample whose length is its duration in ms. addSample rejects out-of-range values, adds each real
 * sample's duration to a 256-bucket histogram and optional zone tracking, and packs pendingSample
 * into fixed-span SampleStats entries of activeTier. Once the tiers together hold 5760 entries,
 * every tier is re-aggregated at a coarser span, so memory stays bounded while older data loses
 * detail. Intervals longer than gapThreshold are padded with length-only samples. Readers pull
 * results through onDataReady, fillSummary, fillTiers and fillStats.
 */
package app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleHistory implements DataCallback {
  /**
   * Milliseconds per stored entry at each level; past the last level, compaction doubles the span
   * instead.
   */
  public static final int[] tierSpans = {625, 1250, 2500, 5000, 10000, 20000, 60000};
  public final List<Tier> tiers;
  /**
   * Milliseconds of real data per value bucket, indexed by the rounded average or by
   * bucketMapper's scaled value.
   */
  public final long[] buckets;

  public final int minValue;
  public final int maxValue;
  public LinearScale bucketMapper;
  public TimeRange session;
  public Sample pendingSample;
  public Sample tailSample;
  public ProgressCalculator histogram;
  /**
   * Milliseconds of samples that carried no values, including out-of-range ones.
   */
  public long overflowTotal;
  public long sampleCount = 0;
  public long totalDuration;
  /**
   * Longest interval credited to a single value; any excess becomes a gap.
   */
  public long gapThreshold;
  public Timestamped sink;
  public long lastTimestamp;
  /**
   * Milliseconds covered by each stored entry; it grows whenever the tiers are compacted.
   */
  public int spanMillis;
  public int tierIndex;
  public Tier activeTier;
  public int[] rangeBounds;

  public SampleHistory(int tierIndex, int lowerBound, int upperBound) {
    this.tierIndex = tierIndex;
    this.spanMillis = tierSpans[tierIndex];
    this.buckets = new long[256];
    this.tiers = new ArrayList<>(8);
    this.minValue = lowerBound;
    this.maxValue = upperBound;
    // Values above 255 would not fit the 256 buckets, so they are scaled linearly into 0..255;
    // with upperBound 255 or less, the rounded value is used directly as the index.
    if (upperBound > 255) this.bucketMapper = new LinearScale(0, upperBound, (short) 255);
  }

  /**
   * Fills buffer with samples for the time range startTime to startTime plus duration of tier
   * p.segment, merging up to collapseFactor stored entries into each output sample.
   */
  @Override
  public synchronized void onDataReady(HistogramParams p, SampleBuffer buffer) {

    final long fromT = p.startTime;
    final long totalMs = p.duration;
    final int factor = p.collapseFactor;

    if (factor <= 0) throw new IllegalArgumentException("cF:" + factor);

    final int tIdx = p.segment;
    final List<SampleStats> rawData = tiers.get(tIdx).samples;

    // Example: with spanMillis 1250 and startTime 3000, startIdx is 2 and startOffset is 500 ms
    // into that entry.
    int startIdx = (int) (fromT / spanMillis);
    final long startOffset = fromT % spanMillis;
    long finalOvershoot = 0;
    long endMs = fromT + totalMs;
    int endIdx = (int) (endMs / spanMillis);
    // A range that reaches the last stored entry is clamped with no trailing trim; otherwise
    // finalOvershoot is the part of the last span beyond endMs. With span 1250, an endMs of 4000
    // gives 1000, and an endMs of 5000 gives 1250, which is reset to 0.
    if (endIdx >= rawData.size() - 1) {
      endIdx = rawData.size() - 1;
    } else {
      finalOvershoot = spanMillis - endMs % spanMillis;
      if (finalOvershoot == spanMillis) finalOvershoot = 0;
    }

    long totalConsumed = 0;

    for (int rem = endIdx - startIdx; rem > 0; ) {
      TimedSampleStats into = buffer.nextSample();
      // Every group holds factor entries except the last, which takes whatever is left.
      final int step = rem >= factor ? factor : rem;

      if (step > 1) {
        final int limit = startIdx + step;

        short minByte = Short.MAX_VALUE;
        short maxByte = Short.MIN_VALUE;
        float avgSum = 0;
        int validBuckets = 0;

        for (int k = startIdx; k < limit; k++) {
          final SampleStats bucket = rawData.get(k);
          // Entries without values are skipped, so min, max and average reflect only real entries;
          // a group with none is marked with -1.
          if (bucket.isPseudo()) continue;
          minByte = minByte > bucket.min ? bucket.min : minByte;
          maxByte = maxByte < bucket.max ? bucket.max : maxByte;
          avgSum += bucket.average;
          validBuckets++;
        }

        float fAvg;
        if (validBuckets == 0) {
          minByte = -1;
          maxByte = -1;
          fAvg = -1;
        } else {
          fAvg = avgSum / validBuckets;
        }
        into.min = minByte;
        into.max = maxByte;
        into.average = fAvg;
      } else {
        final SampleStats srcBucket = rawData.get(startIdx);
        into.min = srcBucket.min;
        into.max = srcBucket.max;
        into.average = srcBucket.average;
      }

      // A group nominally lasts step spans. When buffer.size is 1 it loses startOffset; otherwise
      // a short final group loses finalOvershoot. Example: step 4 with span 1250 is 5000, and
      // minus an offset of 500 it is 4500.
      long sampleDur = step * spanMillis;
      boolean isSingle = buffer.size == 1;
      if (isSingle) {
        sampleDur -= startOffset;
      } else if (rem < factor) {
        sampleDur -= finalOvershoot;
      }
      into.length = sampleDur;

      totalConsumed += sampleDur;
      rem -= step;
      startIdx += step;
    }

    // The still-filling pendingSample is appended only for the newest tier, and only if it fits
    // within the requested duration.
    if (pendingSample != null) {
      if (!pendingSample.isPseudo() && tIdx == tiers.size() - 1) {
        long chunkDur = pendingSample.length;
        if (totalConsumed + chunkDur <= totalMs && chunkDur > 0) {
          TimedSampleStats into = buffer.nextSample();
          pendingSample.checkNotPseudo();
          into.min = pendingSample.min;
          pendingSample.checkNotPseudo();
          into.max = pendingSample.max;
          into.average = pendingSample.getAverage();
          into.length = chunkDur;
        }
      }
    }
    buffer.counts = rangeBounds;
  }

  /**
   * Records one sample and updates the counters, the histogram and the zone progress. It then cuts
   * pendingSample into full spans for activeTier, which must be set by then, and compacts the
   * tiers when too many entries are cached.
   */
  public final void addSample(Sample s) {
    Sample realS = s;
    if (!s.isPseudo()) {
      int low = minValue;
      int high = maxValue;
      s.checkNotPseudo();
      // Both min and max must lie within minValue..maxValue; otherwise only the sample's length is
      // kept, so its time still counts.
      final boolean inBounds = s.min >= low && s.min <= high && s.max >= low && s.max <= high;
      if (!inBounds) realS = new Sample(s.length);
    }
    sampleCount++;
    totalDuration += realS.length;
    if (!realS.isPseudo()) {
      if (tailSample == null) {
        tailSample = new Sample(realS);
      } else {
        tailSample.merge(realS);
      }
    }

    if (realS.isPseudo()) {
      overflowTotal += realS.length;
    } else {
      final long[] buffer = this.buckets;
      float bucketVal = realS.getAverage();
      // Averages below zero have no bucket, and any index outside 0..255 is rejected as well.
      if (bucketVal < 0) throw new IllegalArgumentException("scaleToFI:" + bucketVal);
      final int bIdx;

      if (bucketMapper != null) {
        bIdx = bucketMapper.toShort(bucketVal);
      } else {
        // Example: an average of 72.6 lands in bucket 73.
        bIdx = Math.round(bucketVal);
      }

      if (bIdx < 0 || bIdx >= buckets.length) {
        throw new IllegalArgumentException("scaleToFI:" + bucketVal + " i:" + bIdx);
      }
      buffer[bIdx] += realS.length;

      if (histogram != null) {
        // The zone index is the first threshold at or above the value, clamped to the last one.
        // With thresholds {100,120,140}, 130 gives 2, and 150 also gives 2.
        final int bpm = (int) realS.getAverage();
        final long duration = realS.length;
        final ProgressCalculator cal = histogram;
        synchronized (cal) {
          int idx = 0;
          while (idx < cal.thresholds.length && bpm > cal.thresholds[idx]) {
            idx++;
          }
          if (idx == cal.thresholds.length) idx--;
          if (cal.lastIndex == -1) {
            cal.lastIndex = idx;
            cal.accumulated = duration;
            cal.lastValue = cal.zoneProgress(bpm, idx);
          } else {
            long currentTime = System.currentTimeMillis();
            // In the committed zone the duration adds to accumulated. If no off-zone sample was
            // seen for more than 4000 minus duration ms since endTime, the pending candidate time
            // in startTime is folded back and the candidate is cleared.
            if (cal.lastIndex == idx) {
              cal.accumulated += duration;
              cal.lastValue = cal.zoneProgress(bpm, cal.lastIndex);
              if (currentTime - cal.endTime > 4000 - duration) {
                cal.accumulated += cal.startTime;
                cal.startTime = 0;
                cal.currentIndex = -1;
              }
            } else {
              // An off-zone sample starts or extends a candidate zone. After 16000 ms in that
              // candidate, it becomes lastIndex with accumulated set to the candidate time. A
              // different candidate restarts the count and returns the old candidate time to
              // accumulated.
              if (cal.currentIndex == -1) cal.currentIndex = idx;
              if (cal.currentIndex == idx) {
                cal.startTime += duration;
                if (cal.startTime >= 16000) {
                  cal.accumulated = cal.startTime;
                  cal.startTime = 0;
                  cal.currentIndex = -1;
                  cal.lastIndex = idx;
                }
                cal.endTime = currentTime;
              } else {
                cal.currentIndex = idx;
                cal.accumulated += cal.startTime;
                cal.startTime = 0;
              }
              cal.lastValue = cal.zoneProgress(bpm, cal.lastIndex);
            }
          }
        }
      }
    }

    if (pendingSample == null) {
      pendingSample = new Sample(realS);
    } else
      pendingSample.merge(realS);

    if (pendingSample.length < spanMillis) return;

    // Example: with span 1250 and a pending length of 3000, two copies of the same stats are
    // stored and 500 ms carry over.
    final int units = (int) (pendingSample.length / spanMillis);
    final long overMs = pendingSample.length % spanMillis;

    final SampleStats bucket = pendingSample.toStats();
    for (int i = 0; i < units; i++) {
      activeTier.samples.add(bucket);
    }
    if (overMs == 0) {
      pendingSample = null;
    } else {
      // The carried remainder holds the latest sample's values, not the merged ones.
      pendingSample = realS;
      pendingSample.rescale(overMs);
    }

    // The limit applies to all tiers together, not only to the active one.
    int cachedSize = 0;
    for (final Tier entry : tiers) {
      cachedSize += entry.samples.size();
    }

    // Too many cached samples: merge all tiers into the next coarser span.
    if (cachedSize > 5760 - 1) {
      // The new span is the next tierSpans entry, or double the current span once past 60000.
      final int newSpan;
      if (tierIndex < tierSpans.length - 1) {
        tierIndex++;
        newSpan = tierSpans[tierIndex];
      } else {
        newSpan = spanMillis * 2;
      }

      // The merge factor: 1250 to 2500 gives 2, and 20000 to 60000 gives 3.
      final int span = newSpan / spanMillis;

      Sample remSample = null;
      for (final Tier setCache : tiers) {
        boolean isActive = setCache == activeTier;
        final int newSize = setCache.samples.size() / span;
        final int rem = setCache.samples.size() % span;
        // This is only an initial capacity.
        final int initSize = isActive ? (int) (setCache.samples.size() * .75) : newSize + 1;
        final List<SampleStats> merged = new ArrayList<>(initSize);
        for (int i = 0; i < newSize * span; i += span) {
          merged.add(SampleStats.aggregate(setCache.samples, i, span));
        }

        // Fewer than span leftover entries stay a shorter aggregate in inactive tiers. In the
        // active tier they become a Sample that rejoins pendingSample, so the active tier holds
        // only full new spans.
        if (rem > 0) {
          final SampleStats overS =
              SampleStats.aggregate(setCache.samples, newSize * span, rem);
          if (isActive) {
            // spanMillis is still the old span here; for example, 2 leftovers of 1250 make 2500
            // ms.
            remSample = new Sample(overS, spanMillis * rem);
          } else {
            merged.add(overS);
            remSample = null;
          }
        } else {
          remSample = null;
        }
        setCache.samples = merged;
      }

      // The span is updated only after all tiers are merged, because the remainder durations above
      // need the old span.
      spanMillis = newSpan;
      if (remSample != null) {
        if (pendingSample == null) {
          pendingSample = new Sample(remSample);
        } else {
          pendingSample.merge(remSample);
        }
      }
    }
  }

  /**
   * Synchronized wrapper that stamps the value with the current wall-clock time.
   */
  public synchronized void addValue(short value) {
    addValueAt(value, System.currentTimeMillis());
  }

  public void addValueAt(short value, long timestamp) {
    TimeRange sessionLocal = session;
    if (sessionLocal == null) return;
    long maxGap = gapThreshold;
    // The interval starts at the later of the previous value and the session start, so the first
    // value is measured from the session start.
    long actualInterval = timestamp - Math.max(lastTimestamp, sessionLocal.startTime);
    // Example: with gapThreshold 2000 and an interval of 5000, the gap is 3000 and the value
    // itself is credited with 2000 ms.
    long gap = actualInterval > maxGap ? actualInterval - maxGap : 0;
    // Intervals longer than the threshold are filled with pseudo samples.
    if (gap > 0) {
      // A partly filled real pending sample is first padded to a full span, so real data ends at a
      // span boundary. With span 1250 and 500 pending, 750 is filled and a gap of 3000 leaves
      // 2250.
      if (pendingSample != null && !pendingSample.isPseudo()) {
        long fillPending = spanMillis - pendingSample.length;
        if (fillPending < gap) {
          addSample(new Sample(fillPending));
          gap -= fillPending;
        }
      }
      addSample(new Sample(gap));
      addSample(new Sample(value, gapThreshold));
    } else {
      addSample(new Sample(value, actualInterval));
    }
    lastTimestamp = timestamp;
  }

  /**
   * Stores any partial pending sample as a final entry and clears the session, so addValueAt
   * ignores values until a new session is set.
   */
  public synchronized void flush() {
    lastTimestamp = 0;
    session = null;
    if (pendingSample != null) {
      activeTier.samples.add(pendingSample.toStats());
    }
    activeTier = null;
    pendingSample = null;
  }

  /**
   * into must hold at least 256 entries.
   */
  public synchronized void copyBuckets(long[] into) {
    System.arraycopy(buckets, 0, into, 0, buckets.length);
  }

  /**
   * Does nothing until a real sample has been recorded. Otherwise it writes the rounded average,
   * min, max and the bucket slice between them.
   */
  public synchronized void fillSummary(HistogramData r) {
    if (tailSample == null || tailSample.isPseudo()) return;

    short median = (short) Math.round(tailSample.getAverage());
    r.computed = false;
    r.span = median;

    tailSample.checkNotPseudo();
    r.computed = false;
    r.startOffset = tailSample.min;
    tailSample.checkNotPseudo();
    r.computed = false;
    r.step = tailSample.max;

    r.setBounds(rangeBounds);

    tailSample.checkNotPseudo();
    // Example without a mapper: min 60 and max 180 copy buckets 60..180, which is 121 entries.
    // With a mapper, both ends are first scaled into bucket indices.
    int bStart = Math.max(0, tailSample.min);
    tailSample.checkNotPseudo();
    int bEnd = tailSample.max;
    if (bucketMapper != null) {
      bStart = bucketMapper.toShort(bStart);
      bEnd = bucketMapper.toShort(bEnd);
    } else {
      tailSample.checkNotPseudo();
      bEnd = Math.min(256, tailSample.max);
    }
    int len = bEnd - bStart + 1;
    long[] simpleCounts = new long[len];
    System.arraycopy(buckets, bStart, simpleCounts, 0, len);
    r.computed = false;
    r.counts = simpleCounts;
    r.extra = overflowTotal;
    r.computed = false;
    r.bucketSize = spanMillis;

    fillTiers(r);
  }

  /**
   * Converts each tier into parallel min, max and average arrays, writing -1 for entries without
   * values.
   */
  public final void fillTiers(HistogramData result) {
    final int count = tiers.size();
    if (result.bins == null) {
      result.bins = new ArrayList<>(count);
    }
    result.binAt(count - 1);
    for (int idx = 0; idx < tiers.size(); idx++) {
      final List<SampleStats> tier = tiers.get(idx).samples;
      List<SampleStats> samples;
      // Example: with span 1250, a pending sample of 625 ms or more is shown at the end of the
      // newest tier.
      boolean pOk = pendingSample != null && pendingSample.length >= spanMillis / 2;
      if (pOk && idx == tiers.size() - 1) {
        // Works on a copy so the stored tier is left unchanged.
        samples = new ArrayList<>(tier);
        samples.add(pendingSample.toStats());
      } else{
        samples = Collections.unmodifiableList(tier);
      }
      final short[] min = new short[samples.size()];
      final short[] max = new short[samples.size()];
      final short[] avg = new short[samples.size()];
      int dIdx = 0;
      for (final SampleStats sample : samples) {
        if (sample.isPseudo()) {
          min[dIdx] = -1;
          max[dIdx] = -1;
          avg[dIdx] = -1;
        } else {
          sample.checkNotPseudo();
          min[dIdx] = sample.min;
          sample.checkNotPseudo();
          max[dIdx] = sample.max;
          sample.checkNotPseudo();
          avg[dIdx] = (short) Math.round(sample.average);
        }
        dIdx++;
      }
      result.computed = false;
      result.binAt(idx).mins = min;
      result.computed = false;
      result.binAt(idx).maxs = max;
      result.computed = false;
      result.binAt(idx).avgs = avg;
    }
  }

  /**
   * Works on a copy taken under the lock. Within the ZoneBounds range, length is the total ms and
   * the average is the duration-weighted bucket index. For example, 1000 ms in bucket 60 and 3000
   * ms in bucket 70 give 67.5; with no data, every field is -1 except length, which is 0.
   */
  public void fillStats(TimedSampleStats target) {
    long[] buckets = new long[this.buckets.length];
    copyBuckets(buckets);
    int[] bounds = rangeBounds;
    int lower = ZoneBounds.getLowerBoundary(bounds);
    int upper = ZoneBounds.getUpperBoundary(bounds);
    long sum = 0;
    long totalCount = 0;
    int min = -1;
    int max = -1;
    for (int i = lower; i <= upper; i++) {
      long bucket = buckets[i];
      if (bucket > 0) {
        sum += bucket;
        totalCount += bucket * i;
        if (min == -1) min = i;
        max = i;
      }
    }
    target.min = (short) min;
    target.max = (short) max;
    if (sum != 0) {
      target.length = sum;
      target.average = (float) (totalCount / (double) sum);
    } else {
      target.length = 0;
      target.average = -1;
    }
  }

  /**
   * Compaction replaces samples with a new list, so references to the old list go stale.
   */
  public static class Tier {
    public List<SampleStats> samples = new ArrayList<>(200);
  }
}
