package app.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Simplifies lines (i.e. reducing the number of points) using the
 * Ramer-Douglas-Peucker algorithm.
 */
abstract public class LineSimplifier<T> {
	/**
	 * Index range of points still to test, both ends inclusive; both end indices are already
	 * marked as kept.
	 */
	static public class Span {
		public int start, end;
		public Span(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

    public T[] points;

	public LineSimplifier(T[] points) {
		this.points = points;
	}

    /**
	 * Douglas-Peucker algorithm
	 *
	 * @param points The points to be simplified
	 * @param tolerance Maximum distance of a point to the simplified line. Points
	 *            outside this tolerance will be added and all others rejected
	 * @param skipPreFilter boolean: must be set to true if the input points have already been filtered
	 *            to remove connected segments that are less than "tolerance" apart
	 * @return simplified points
	 */
	public T[] simplify(T[] points, double tolerance, boolean skipPreFilter) {
		/*
		 * First pass: rejects redundant points which are 'tolerance' close to their predecessors.
		 */
		final double toleranceSquare = tolerance * tolerance;

		// Requires at least one point, because points[0] throws on an empty array.
		T previous = points[0];
		T current = null;

		if (!skipPreFilter) {
			List<T> preFilteredPoints = new ArrayList<>();
			preFilteredPoints.add(previous);
			for (int i = 1, l = points.length; i < l; i++) {
				current = points[i];
				double xDiff = getX(current) - getX(previous);
				double yDiff = getY(current) - getY(previous);
				double pointDistanceSquare = xDiff * xDiff + yDiff * yDiff;

				// only retain points outside tolerance
				if (pointDistanceSquare > toleranceSquare) {
					preFilteredPoints.add(current);
					previous = current;
				}
			}

			// check if it's needed to add the last point, too
			if (current != null && previous != current) {
				preFilteredPoints.add(current);
			}

			// this.points supplies the array's element type; a new array of the exact length is
			// created.
			points = preFilteredPoints.toArray(Arrays.copyOf(this.points, 0));
		}

		/*
		 * Iterative variant of the Douglas-Peucker algorithm.
		 */
		BitSet mask = new BitSet(points.length);
		// The first and last points are always kept. With a single point both calls mark index 0.
		mask.set(0);
		mask.set(points.length - 1);

		ArrayList<Span> workset = new ArrayList<>();
		workset.add(new Span(0, points.length - 1));
		while (!workset.isEmpty()) {

			// Spans are taken from the end, so this works like a stack. The result does not depend
			// on the order because the mask is indexed by point.
			final Span s = workset.remove(workset.size() - 1);

			int position = -1;
			double distance = 0d;
			// A span with end - start < 2 has no interior points, so distance stays 0 and the span
			// is dropped.
			for (int i = s.start + 1; i < s.end; i++) {
				final T p = points[i];

				// compute the squared perpendicular distance of the current point to the line "start_end" without sqrt() call
				// but also mind start==end
				final T start = points[s.start];
				final T end = points[s.end];
				double startX = getX(start);
				double startY = getY(start);
				final double endX = getX(end);
				final double endY = getY(end);
				final double currentX = getX(p);
				final double currentY = getY(p);
				final double endStartXDiff = endX - startX;
				final double endStartYDiff = endY - startY;

				// When start and end coincide, the distance is measured to the start point itself.
				if (endStartXDiff != 0.0 || endStartYDiff != 0.0) {
					// u is the projection of p onto the segment as a fraction of its length. Start
					// (0,0), end (10,0), p (4,3) gives u = 40/100 = 0.4, closest point (4,0),
					// squared distance 9.
					final double u = ((currentX - startX) * endStartXDiff + (currentY - startY) * endStartYDiff) /
							(endStartYDiff * endStartYDiff + endStartXDiff * endStartXDiff);

					// clamp the projection to the segment
					if (u > 1.0) {
						startX = endX;
						startY = endY;
					} else if (u > 0.0) {
						startX += (endStartXDiff) * u;
						startY += (endStartYDiff) * u;
					}
				}

				// compute offset of p from the closest point on the segment
				final double currentStartXDiff = currentX - startX;
				final double currentStartYDiff = currentY - startY;

				final double currentDistance = currentStartXDiff * currentStartXDiff + currentStartYDiff * currentStartYDiff;

				// if new distance is above previous found greatest the update
				if (currentDistance > distance) {
					distance = currentDistance;
					position = i;
				}
			}

			// if point exceeds threshold it must be included
			if (distance > toleranceSquare) {
				mask.set(position);
				workset.add(new Span(s.start, position));
				workset.add(new Span(position, s.end));
			}
		}

		ArrayList<T> simplified = new ArrayList<>(mask.cardinality());
		// nextSetBit walks the indices in ascending order, so the output keeps the input order.
		for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) {
			simplified.add(points[i]);
		}

		return simplified.toArray(Arrays.copyOf(this.points, 0));
	}

	/**
	 * These are package-private, so subclasses must live in app.geometry.
	 */
	abstract double getX(T point);
	abstract double getY(T point);
}
