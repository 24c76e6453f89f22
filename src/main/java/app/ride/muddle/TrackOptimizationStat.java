/*
 * Counters filled by a track optimization pass; toString reports outliers, muddles, muddlePoints
 * and unreliableAltCount, but not segments.
 */
package app.ride.muddle;

public class TrackOptimizationStat {
    public int outliers;
    public int muddles;
    public int muddlePoints;
    public int unreliableAltCount;
    public int segments;

    public TrackOptimizationStat() {
    }

    @Override
    public String toString() {
        // Gives e.g. TrackOptimizationStat{outliers=2, muddles=1, muddlePoints=7,
        // unreliableAltCount=0}.
        StringBuilder append = new StringBuilder().append("TrackOptimizationStat{outliers=");
        append.append(this.outliers);
        append.append(", muddles=");
        append.append(this.muddles);
        append.append(", muddlePoints=");
        append.append(this.muddlePoints);
        append.append(", unreliableAltCount=");
        append.append(this.unreliableAltCount);
        append.append('}');
        return append.toString();
    }
}
