/*
 * Holds the values derived for one track point from the step since its predecessor, chained along
 * the track. update reads the previous point's SegmentStats (previousPoint.altitudeData) for
 * distance totals, speed and the previous cadence slot. The value -1000000 marks a missing
 * elevation or cadence. validityFlag starts at -1, becomes 1 once an elevation or cadence change
 * is found, and 0 when neither is.
 */
package app.ride.muddle;

import app.export.TrackPoint;

public class SegmentStats {
    public double distance;
    public double cumulativeDistance;
    public double totalDistance;
    public int index;
    public double speed;
    public double altitudeChange;
    public double acceleration;
    public double heartRateChange;
    public double cadenceChange;
    public Double bearing;
    public long timeDelta;
    public double gradient;
    public double curvature;
    public float grade;
    public double ratePerMinute;
    public double smoothedSpeed;
    public PointState segmentType;
    public int heartRateSentinel = -1000000;
    public int validityFlag;
    public int cadenceSentinel = -1000000;
    public int elevationSentinel = -1000000;

    public SegmentStats() {
        this.validityFlag = -1;
    }

    /**
     * previousPoint.altitudeData must be non-null when previousPoint is. A first point only gets
     * validityFlag 1, and only if it has altitude.
     */
    public void update(TrackPoint currentPoint, TrackPoint previousPoint, OptimizerConfig globalSettings) {
        if (previousPoint == null) {
            if (currentPoint.hasAltitude()) {
                this.validityFlag = 1;
                return;
            }
            return;
        }

        this.distance = currentPoint.distanceTo(previousPoint);

        SegmentStats prevStats = previousPoint.altitudeData;
        this.cumulativeDistance = distance + prevStats.cumulativeDistance;

        this.totalDistance = this.distance + prevStats.totalDistance;

        // Calculate bearing in degrees (0-360)

        double lat1 = previousPoint.getLatitude() * 0.017453292519943295;
        double lon1 = previousPoint.getLongitude() * 0.017453292519943295;
        double lat2 = currentPoint.getLatitude() * 0.017453292519943295;
        double lon2 = currentPoint.getLongitude() * 0.017453292519943295;

        final double dLon = lon2 - lon1;
        // Rhumb-line bearing: dPhi is the difference in Mercator-projected latitude, and dLon is
        // wrapped into ±π so that a step across the antimeridian takes the short way.
        final double dPhi = Math.log(Math.tan(lat2 / 2.0 + Math.PI / 4.0) / Math.tan(lat1 / 2.0 + Math.PI / 4.0));
        final double theta = Math.atan2(dLon > Math.PI ? -1*(6.283185307179586 - dLon): (dLon < -Math.PI ? 6.283185307179586 + dLon: dLon), dPhi);
        final double angle = ((theta * 57.29577951308232) + 360.0) % 360.0;

        this.bearing = angle;


        //timeDelta
        long ts1 = currentPoint.timestamp;
        long ts2 = previousPoint.timestamp;
        // A timestamp of 0 or below on either point falls back to minDurationMillis.
        if (ts1 > 0 && ts2 > 0) {
            this.timeDelta = ts1 - ts2;
        } else {
            this.timeDelta = globalSettings.minDurationMillis;
        }


        // elevation change, gradient and climb rate
        this.heartRateChange = Double.NaN;
        this.cadenceChange = Double.NaN;
        this.gradient = Double.NaN;

        SegmentStats stats = previousPoint.altitudeData;
        this.ratePerMinute = Double.NaN;

        int currentElevation = currentPoint.getElevation();
        int prevElevation = previousPoint.getElevation();

        int prevCadence = stats.cadenceSentinel;

        if (currentElevation != -1000000 && prevElevation != -1000000) {
            this.heartRateChange = TrackPoint.centiToDouble(currentElevation - prevElevation);
            // Gradient in percent, computed only when distance exceeds 0.3, e.g. a change of 1.5
            // over 50 gives 3.
            if (this.distance > 0.3d) {
                this.gradient = (this.heartRateChange * 100.0d) / this.distance;
            }
            if (this.validityFlag == -1) {
                this.validityFlag = 1;
            }
        }
        if (this.cadenceSentinel != -1000000 && prevCadence != -1000000) {
            this.cadenceChange = TrackPoint.centiToDouble(this.cadenceSentinel - prevCadence);
            if (this.validityFlag == -1) {
                this.validityFlag = 1;
            }
        }
        // The cadence change is used over the elevation change when both exist, e.g. a change of 2
        // over 30000 ms gives 2 * 60 / 30 = 4 per minute.
        double deltaValue = Double.isNaN(this.cadenceChange) ? this.heartRateChange : this.cadenceChange;
        if (!Double.isNaN(deltaValue)) {
            this.ratePerMinute = this.timeDelta > 0 ? (deltaValue * 60.0d) / (this.timeDelta / 1000.0d) : Double.NaN;
        } else {
            this.validityFlag = 0;
        }


        //speed and acceleration
        if (this.timeDelta > 0) {
            double timeSec = this.timeDelta / 1000.0d;
            this.speed = this.distance / timeSec;
            this.acceleration = (this.speed - stats.speed) / timeSec;
        } else {
            this.speed = stats.speed;
            this.acceleration = stats.acceleration;
        }

    }
}
