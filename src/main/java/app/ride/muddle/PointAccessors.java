/*
 * Supplies a shared PointAccessor that reads a TrackPoint's longitudeE6 as x and latitudeE6 as y,
 * widened to double.
 */
package app.ride.muddle;

import app.export.TrackPoint;
import app.geometry.PointAccessor;

public class PointAccessors {
    public static final PointAccessor<TrackPoint> POINT_ACCESSOR = new PointAccessor<TrackPoint>() {
        @Override
        public double getY(TrackPoint point) { return point.latitudeE6; }

        @Override
        public double getX(TrackPoint point) { return point.longitudeE6; }
    };
}
