/*
 * Holds a latitude/longitude box in millionths of a degree, plus an altitude range. Each bound
 * starts at an out-of-range extreme, so the first value fed in replaces it.
 */
package app.export;

public class Bounds {

	public int minLatE6 = 100000000;
	public int maxLatE6 = -100000000;
	public int minLonE6 = 200000000;
	public int maxLonE6 = -200000000;
	public int minAltitude = 5000000;
	public int maxAltitude = -5000000;

	public boolean hasAltitudeRange() {
		return minAltitude < 5000000 && maxAltitude > -5000000;
	}

	public boolean isWithinWorld() {
		// False for a box that never received a point, since its minimum still exceeds its
		// maximum.
		return minLatE6 >= -90000000 && maxLatE6 <= 90000000 && minLonE6 >= -180000000 && maxLonE6 <= 180000000
				&& minLatE6 <= maxLatE6 && minLonE6 <= maxLonE6;
	}

}
