package app.geometry;

/** Interface for generic point adapter */
public interface PointAccessor<T> {
	/**
	 * x and y must use the same unit, since distances combine both.
	 */
	double getX(T point);
	double getY(T point);
}
