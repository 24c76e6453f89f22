/*
 * Four labels for a track point, held in SegmentStats.segmentType.
 */
package app.ride.muddle;

public enum PointState {
    NONE, SUB_SEGMENT_END, MUDDLE, SUB_SEGMENT_START
}
