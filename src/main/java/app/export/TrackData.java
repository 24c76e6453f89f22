/*
 * Groups a track's segments with its last computed metrics, and offers a deep copy, a flattened
 * point list and an emptiness test over all segments.
 */
package app.export;

import app.ride.muddle.TrackMetrics;

import java.util.ArrayList;
import java.util.List;

public class TrackData {

	public final List<Segment> segments;
	public TrackMetrics stats = null;
	public Segment currentSegment = null;

	public TrackData() {
		this.segments = new ArrayList<>();
	}

	public TrackData(List<Segment> segments) {
		// Keeps the given list itself, not a copy.
		this.segments = segments;
	}

	/**
	 * Copies only each point's timestamp, coordinates, default altitude and distance;
	 * altitudeData, stats and currentSegment are not carried over.
	 */
	public TrackData copy() {
		List<Segment> newSegmentsList = new ArrayList<>(segments.size());
		for (final Segment segment : segments) {
			final List<TrackPoint> newPointsList = new ArrayList<>(segment.points.size());
			for (final TrackPoint point : segment.points) {
				final TrackPoint newPoint = new TrackPoint(point.timestamp, point.latitudeE6, point.longitudeE6, point.defaultAltitude);
				newPoint.distance = point.distance;
				newPointsList.add(newPoint);
			}
			newSegmentsList.add(new Segment(newPointsList));
		}
		return new TrackData(newSegmentsList);
	}

	public synchronized List<TrackPoint> getAllPoints() {
		int size = 0;
		for (final Segment segment : segments)
			size += segment.points.size();
		// Sized in advance from the summed segment sizes, so addAll never has to grow the list.
		final List<TrackPoint> allPoints = new ArrayList<>(size);
		for (final Segment segment : segments)
			allPoints.addAll(segment.points);
		return allPoints;
	}

	public synchronized boolean isEmpty() {
		if (segments.isEmpty())
			return true;
		for (final Segment segment : segments)
			if (!segment.isEmpty())
				return false;
		return true;
	}

	@SuppressWarnings("unused")
	public static float pressureToAltitude(float pressure) {
		// Barometric formula turning pressure in hectopascals into meters; a pressure of 1013.25
		// gives 0.
		return 44330 * (1.0f - (float) Math.pow(pressure / 1013.25f, 0.19029495120048523));
	}

}
