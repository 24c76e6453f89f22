/*
 * Mutable holder for a histogram data selection: segment index, start time, duration and collapse
 * factor, plus a flag.
 */
package app.data;

public class HistogramParams {
    public int segment;
    public long startTime;
    public long duration;
    public int collapseFactor;
    public boolean flag;

    public HistogramParams() {
    }

    @Override
    public String toString() {
        return new StringBuilder().append("HistogramDataSelectionParams{segment=")
                .append(segment).append(", startTime=").append(startTime)
                .append(", duration=").append(duration).append(", collapseFactor=")
                .append(collapseFactor).append('}').toString();
    }
}
