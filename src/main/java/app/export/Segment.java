/*
 * Wraps one continuous list of track points. The list constructor copies its input, so later
 * changes to the caller's list do not reach the segment.
 */
package app.export;

import java.util.ArrayList;
import java.util.List;

public class Segment {

	public final List<TrackPoint> points;

	public Segment() {
		points = new ArrayList<>();
	}

	public Segment(int size) {
		points = new ArrayList<>(size);
	}

	public Segment(List<TrackPoint> pointsList) {
		points = new ArrayList<>(pointsList);
	}

	public TrackPoint getLastPoint() {
		// Null when the segment has no points.
		return isEmpty() ? null : points.get(points.size() - 1);
	}

	public boolean isEmpty() {
		return points == null || points.isEmpty();
	}

}
