package app.geometry;

/**
 * Generic line simplifier that reads the coordinates of its points through a PointAccessor.
 *
 * The tolerance parameter of #simplify() is measured in the units returned by the accessor.
 */
public class ProjectedLineSimplifier<T> extends LineSimplifier<T> {

	/** Reads the x/y values of a point */
	public final PointAccessor<T> projector;

	/**
	 * points only serves as the target array for results; the points to simplify are passed to
	 * simplify().
	 */
	public ProjectedLineSimplifier(T[] points, PointAccessor<T> projector) {
		super(points);
		this.projector = projector;
	}

	@Override
	double getX(T point) {
		return projector.getX(point);
	}

	@Override
	double getY(T point) {
		return projector.getY(point);
	}
}
