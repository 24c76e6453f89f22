/*
 * Represents one recorded position with integer-scaled coordinates and altitude, an optional
 * linked altitude source and a running distance. It also offers helpers to scale values, format
 * coordinates and measure great-circle distance. Altitude reads prefer the linked data and fall
 * back to the stored default, with -1000000 meaning no altitude.
 */
package app.export;

import app.ride.muddle.SegmentStats;

/**
 * Track point with timestamp, coordinates scaled by 1E6 and altitude scaled by 100.
 */
public class TrackPoint {

	public long timestamp;
	public int latitudeE6;
	public int longitudeE6;
	public int defaultAltitude;
	public SegmentStats altitudeData;
	public float distance;

	public static String formatCoordinate(double coord, boolean isLatitude) {
		// Works in whole arc seconds, so rounding carries over cleanly: 48.5 gives 174600, then 48
		// degrees, 30 minutes, 0 seconds and 'N'. The direction comes from the sign of the rounded
		// seconds, so -0.5 prints 0 degrees 30 minutes with 'S'.
		int amin = (int) Math.round(coord * 60 * 60);
		int deg = amin / (60 * 60);
		int min = Math.abs(amin % (60 * 60)) / 60;
		int sec = Math.abs(amin % 60);
		int dir = isLatitude ? (amin >= 0 ? 'N' : 'S') : (amin >= 0 ? 'E' : 'W');
		return Math.abs(deg) + "° " + min + "' " + sec + "\" " + (char) dir;
	}

	public static int toE6(double value) {
		return (int) Math.round(value * 1e6);
	}

	public static double centiToDouble(int value) {
		return value / 100.0;
	}

	public static double e6ToDegrees(int value) {
		return value / 1E6;
	}

	/**
	 * Calculates distance to other point in meters, using the Haversine formula.
	 */
	public double distanceTo(TrackPoint point) {
		// Mean Earth radius in meters; both points are read in degrees and converted to radians
		// below.
		double earthRadius = 6371007.0, meters;
		double lat1 = getLatitude();
		double lon1 = getLongitude();
		double lat2 = point.getLatitude();
		double lon2 = point.getLongitude();

		{
			lat1 = Math.toRadians(lat1);
			lat2 = Math.toRadians(lat2);

			double dLat = lat2 - lat1;
			double dLon = Math.toRadians((lon2 - lon1));

			double a = Math.sin(dLon / 2) * Math.sin(dLon / 2) * (Math.cos(lat2) * Math.cos(lat1)) + Math.sin(dLat / 2) * Math.sin(dLat / 2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			meters = earthRadius * c;
		}
		return meters;
	}

	public TrackPoint(long timestamp, int latitudeE6, int longitudeE6, int defaultAltitude) {
		this.timestamp = timestamp;
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
		this.defaultAltitude = defaultAltitude;
	}

	/** coordinates scaled by 1E6 */
	public TrackPoint(long timestamp, double latitude, double longitude, double altitude) {
		// Altitude in meters becomes hundredths: 123.456 gives 12346.
		this(timestamp, toE6(latitude), toE6(longitude), (int) Math.round(altitude * 100));
	}

	/** coordinates scaled by 1E6 */
	public TrackPoint(long timestamp, double latitude, double longitude) {
		// Stores the no-altitude marker, so hasAltitude() is false unless altitudeData supplies a
		// value.
		this(timestamp, toE6(latitude), toE6(longitude), -1000000);
	}

	public boolean hasAltitude() {
		return getAltitude() != -1000000;
	}

	/** typically meters*100 */
	public int getAltitude() {
		// Checks the three linked values in this order and returns the first that is not the
		// marker.
		if (altitudeData != null) {
			int e = altitudeData.elevationSentinel;
			if (e != -1000000)
				return e;
			e = altitudeData.cadenceSentinel;
			if (e != -1000000)
				return e;
			e = altitudeData.heartRateSentinel;
			if (e != -1000000)
				return e;
		}
		return defaultAltitude;
	}

	public int getElevation() {
		if (altitudeData != null)
		{
			int pace = altitudeData.heartRateSentinel;
			if (pace != -1000000)
				return pace;
		}
		return defaultAltitude;
	}

	/** in degrees */
	public double getLatitude() {
		return e6ToDegrees(latitudeE6);
	}

	/** in degrees */
	public double getLongitude() {
		return e6ToDegrees(longitudeE6);
	}

	public int getDistance() {
		return Math.round(distance);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TrackPoint))
			return false;
		TrackPoint that = (TrackPoint) obj;
		// Compares only timestamp, coordinates and default altitude; distance and altitudeData are
		// ignored.
		if (this.defaultAltitude != that.defaultAltitude)
			return false;
		if (this.latitudeE6 != that.latitudeE6)
			return false;
		if (this.longitudeE6 != that.longitudeE6)
			return false;
		if (this.timestamp != that.timestamp)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the low 16 bits of the timestamp plus the fields equals() compares, so equal points
		// hash alike.
		int result = (int) (timestamp & 0xFFFF);
		result = 31 * result + latitudeE6;
		result = 31 * result + longitudeE6;
		result = 31 * result + defaultAltitude;
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder("{").append(timestamp).append(", lat=").append(latitudeE6).append(", lon=").append(longitudeE6).append('}').toString();
	}

}
