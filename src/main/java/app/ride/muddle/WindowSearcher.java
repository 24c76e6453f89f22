/*
 * Picks an index window [left, right] around one track point, over the parallel times and
 * distances arrays, which must be assigned before findWindow runs.
 */
package app.ride.muddle;

import app.export.TrackPoint;
import java.util.List;

public class WindowSearcher {
    public long[] times;
    public double[] distances;
    public int[] windowBounds;
    public final List<TrackPoint> points;
    public final OptimizerConfig settings;

    public WindowSearcher(List<TrackPoint> points, OptimizerConfig settings) {
        this.points = points;
        this.settings = settings;
    }

    /**
     * First takes every neighbour whose time differs from times[index] by less than windowSize;
     * result needs at least two slots.
     */
    public final void findWindow(int index, long windowSize, int[] result) {
        long[] times = this.times;
        long startWindowTime = times[index];
        int length = times.length;
        int left = index;
        int right = index;
        // Take in all neighbours closer than windowSize in time
        for (int i = index - 1; i >= 0 && startWindowTime - this.times[i] < windowSize; i--) {
            left = i;
        }
        for (int i = index + 1; i < length && this.times[i] - startWindowTime < windowSize; i++) {
            right = i;
        }
        // Grow left and right in turn until the window is big enough or an end of the track is hit
        boolean atLeftBoundary = false;
        boolean atRightBoundary = false;
        int expand = -1;
        // Then widens left and right in turn while the window has fewer than minPoints points or
        // spans less than distanceThreshold in distances. Reaching either end stops all growth,
        // e.g. left reaching 0 ends the loop even if right could still grow.
        while (!atLeftBoundary && !atRightBoundary
                && (right - left + 1 < this.settings.minPoints
                || this.distances[right] - this.distances[left] < this.settings.distanceThreshold)) {
            if (expand < 0) {
                atLeftBoundary = left == 0;
                if (!atLeftBoundary) {
                    left--;
                }
                expand = 1;
            } else {
                atRightBoundary = right == length - 1;
                if (!atRightBoundary) {
                    right++;
                }
                expand = -1;
            }
        }
        result[0] = left;
        result[1] = right;
    }
}
