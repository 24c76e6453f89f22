/*
 * Holds one workout's stored data: a timeline of recording ranges, histogram series for each
 * sensor, raw and filtered tracks, and track statistics. deriveSeries builds an altitude histogram
 * from the active track on demand and caches it in derivedSeries, which Workout.valueAt reads for
 * ALTITUDE.
 */
package app.data;

import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.export.TrackStats;

public class WorkoutData {
    public Timeline samples;

    public HistogramData heartRateSeries;
    public HistogramData speedSeries;
    public HistogramData cadenceSeries;
    public HistogramData powerSeries;
    public HistogramData altitudeSeries;
    public HistogramData pressureSeries;
    public HistogramData temperatureSeries;

    public TrackData rawSamples;
    public TrackData filteredSamples;

    public TrackStats meta;

    public HistogramData derivedSeries;

    /**
     * The filtered track wins whenever it is present; deriveSeries makes the same choice.
     */
    public TrackData getActiveSamples() {
        if (filteredSamples != null)
            return filteredSamples;
        else
            return rawSamples;
    }

    public int sampleCount() {
        return samples == null ? 0 : samples.size();
    }

    public boolean isEmpty() {
        // True only when every series, the raw track and the timeline are null or empty and meta
        // is null; filteredSamples and derivedSeries play no part.
        return (heartRateSeries == null || heartRateSeries.isEmpty()) &&
                (speedSeries == null || speedSeries.isEmpty()) &&
                (cadenceSeries == null || cadenceSeries.isEmpty()) &&
                (powerSeries == null || powerSeries.isEmpty()) &&
                (altitudeSeries == null || altitudeSeries.isEmpty()) &&
                (pressureSeries == null || pressureSeries.isEmpty()) &&
                (temperatureSeries == null || temperatureSeries.isEmpty()) &&
                (rawSamples == null || rawSamples.isEmpty()) &&
                (meta == null) &&
                (samples == null || samples.isEmpty());
    }

    public boolean hasMeta() {
        // No raw track gives false and a raw track without meta gives true; otherwise the result
        // is false only for the calc mode compared below.
        if (rawSamples == null)
            return false;
        if (meta == null)
            return true;
        if ("2228".equals(meta.getCalcMode()))
            return false;
        return true;
    }

    /** True while the raw track has no filtered copy (and statistics) derived from it yet. */
    public boolean needsCompression() {
        return rawSamples != null && filteredSamples == null;
    }

    public enum Compression {
        NONE, DB_JSON_GZ,
    }

    public final void deriveSeries() {
        // Runs once: a built series is kept, while a missing track or timeline leaves it null so
        // that a later call tries again.
        if (derivedSeries == null) {
            TrackData raw = filteredSamples != null ? filteredSamples : rawSamples;
            if (raw != null && samples != null) {
                Timeline ts = samples;
                long totalDuration = ts.totalDuration();
                // Starts at the last tier; the loop below never goes under tier 3.
                int tier = SampleHistory.tierSpans.length - 1;
                // step down to finer tiers while they still give fewer than 5759 samples
                while (tier > 3 && totalDuration / SampleHistory.tierSpans[tier - 1] < 5759) {
                    tier--;
                }
                SampleHistory history = new SampleHistory(tier, 0, 32760);

                history.gapThreshold = 30_000;

                history.sink = new AltitudeSample();
                // Altitude bands from 0 to 4000, encoded by the same scale, so they compare
                // directly with the values fed in below.
                history.rangeBounds = new int[]{
                        AltitudeSample.ALTITUDE_RANGE.toShort(0),
                        AltitudeSample.ALTITUDE_RANGE.toShort(500),
                        AltitudeSample.ALTITUDE_RANGE.toShort(1000),
                        AltitudeSample.ALTITUDE_RANGE.toShort(1500),
                        AltitudeSample.ALTITUDE_RANGE.toShort(2000),
                        AltitudeSample.ALTITUDE_RANGE.toShort(2500),
                        AltitudeSample.ALTITUDE_RANGE.toShort(3000),
                        AltitudeSample.ALTITUDE_RANGE.toShort(4000)
                };

                // Each timeline range flushes pending data, resets lastTimestamp and starts a
                // fresh tier bound to that range.
                for (TimeRange session : ts) {
                    // With no track segments the loop stops before segment 0 would be read.
                    if (raw.segments.size() <= 0)
                        break;
                    history.flush();
                    short value;
                    history.lastTimestamp = 0;
                    history.session = session;
                    history.activeTier = new SampleHistory.Tier();
                    history.tiers.add(history.activeTier);
                    Segment segment0 = raw.segments.get(0);
                    // Only the first segment is read, and its points are replayed for every range.
                    for (TrackPoint point : segment0.points) {
                        if (point.hasAltitude()) {
                            double value1 = TrackPoint.centiToDouble(point.getAltitude());
                            value = AltitudeSample.ALTITUDE_RANGE.toShort((float) value1);

                        }
                        else {
                            // Points without an altitude are fed in as -1, which valueAt turns
                            // into null.
                            value = -1;
                        }
                        history.addValueAt(value, point.timestamp);
                    }

                }
                // A final flush makes the last range's pending values reach the summary.
                history.flush();
                HistogramData out = new HistogramData();
                history.fillSummary(out);
                derivedSeries = out;
            }
        }
    }
}
