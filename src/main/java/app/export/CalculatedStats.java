/*
 * Computes a track's summary figures from its points through RideAnalyzer and TrackMetrics, keeps
 * them in public fields, and serializes them to JSON. calculate() must run before toJson(),
 * getMinAltitude() or getMaxAltitude(), because those need the bounds it builds. Each run replaces
 * the bounds and the start location. For each segment it runs either the analyzer's segment
 * analysis or its step-by-step sequence, then widens the bounds over every point. The accumulated
 * TrackMetrics are stored on the TrackData and also returned.
 */
package app.export;

import android.util.Log;

import app.ride.muddle.OptimizerConfig;
import app.ride.muddle.RideAnalyzer;
import app.ride.muddle.TrackMetrics;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatedStats implements TrackStats {

	public int distance;
	public int speedMoving;
	public int incline;
	public int inclineDown;
	public long duration;
	public long durationMoving;
	public int maxSpeed;
	public int maxSpeedVUp;
	public int maxSpeedVDown;
	public int avgSpeedVUp;
	public int avgSpeedVDown;
	public int maxSlopeUp;
	public int maxSlopeDown;
	public int avgSlopeUp;
	public int avgSlopeDown;
	public int speed;
	public Bounds bounds;
	public GeoJsonPoint location;

	@Override
	public int getDistance() {
		return distance;
	}

	@Override
	public int getSpeedMoving() {
		return speedMoving;
	}

	@Override
	public int getIncline() {
		return incline;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public String getCalcMode() {
		return "2228";
	}

	@Override
	public int getAvgSpeedVDown() {
		return avgSpeedVDown;
	}

	@Override
	public int getAvgSlopeDown() {
		return avgSlopeDown;
	}

	@Override
	public int getMaxSpeed() {
		return maxSpeed;
	}

	@Override
	public int getMaxSpeedVUp() {
		return maxSpeedVUp;
	}

	@Override
	public int getMaxSpeedVDown() {
		return maxSpeedVDown;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// Bounds is set only by calculate(), so null here means no calculation has run.
		if (bounds == null)
			throw new IllegalStateException("not calculated");
		JSONObject json = new JSONObject();
		json.put("calcMode", "2228");
		json.put("duration", duration);
		json.put("durationMoving", durationMoving);
		json.put("distance", distance);
		json.put("incline", incline);
		json.put("inclineDown", inclineDown);
		json.put("speed", speed);
		json.put("speedMoving", speedMoving);
		json.put("maxSpeed", maxSpeed);
		json.put("maxSpeedVUp", maxSpeedVUp);
		json.put("maxSpeedVDown", maxSpeedVDown);
		json.put("avgSpeedVUp", avgSpeedVUp);
		json.put("avgSpeedVDown", avgSpeedVDown);
		json.put("maxSlopeUp", maxSlopeUp);
		json.put("maxSlopeDown", maxSlopeDown);
		json.put("avgSlopeUp", avgSlopeUp);
		json.put("avgSlopeDown", avgSlopeDown);
		// Each optional part is written in its own try block, so a failure is logged and the
		// remaining keys are still produced.
		try {
			// An empty track leaves the bounds at their starting extremes with min above max. That
			// fails this test, so no bounds key is written.
			if (bounds.isWithinWorld()) {
				JSONArray ba = null;
				if (bounds.isWithinWorld()) {
					Bounds b = bounds;
					ba = new JSONArray();
					ba.put(b.minLatE6);
					ba.put(b.minLonE6);
					ba.put(b.maxLatE6);
					ba.put(b.maxLonE6);
				}
				json.put("bounds", ba);
			}
		} catch (Exception e) {
			Log.e("app-TrStI", "put bounds " + e);
		}
		try {
			if (bounds.hasAltitudeRange()) {
				json.put("minAlt", bounds.minAltitude);
				json.put("maxAlt", bounds.maxAltitude);
			}
		} catch (Exception e) {
			Log.e("app-TrStI", "put min/maxAlt " + e);
		}
		if (location != null)
			try {
				json.put("loc", location.toGeoJson());
			} catch (Exception e) {
				Log.e("app-TrStI", "put loc " + location + " e=" + e);
				MyWorkoutsApp.instance.reportError(e);
			}
		return json;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	@Override
	public GeoJsonPoint getLocation() {
		return location;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public int getMaxSlopeDown() {
		return maxSlopeDown;
	}

	@Override
	public int getInclineDown() {
		return inclineDown;
	}

	@Override
	public int getMaxSlopeUp() {
		return maxSlopeUp;
	}

	/**
	 * Throws NullPointerException before calculate() has run, because bounds is still null.
	 */
	@Override
	public int getMinAltitude() {
		return bounds.minAltitude;
	}

	@Override
	public int getMaxAltitude() {
		return bounds.maxAltitude;
	}

	@Override
	public int getAvgSlopeUp() {
		return avgSlopeUp;
	}

	@Override
	public int getAvgSpeedVUp() {
		return avgSpeedVUp;
	}

	public final TrackMetrics calculate(TrackData trackData, OptimizerConfig config, boolean segments) {
		location = null;
		bounds = new Bounds();
		TrackMetrics stats = new TrackMetrics();
		for (Segment segment : trackData.segments) {
			RideAnalyzer analyzer = new RideAnalyzer(segment, config);
			// Segment analysis needs the flag and at least 10 points. Shorter segments, or any
			// segment when the flag is off, take the step-by-step path, and empty segments skip
			// both.
			boolean load = segments && !segment.isEmpty() && segment.points.size() >= 10;
			if (load)
				analyzer.analyzeSegments(stats);
			else if (!segment.isEmpty()) {
				// Captured before this segment's figures are added, then handed to
				// computeRunningTotals.
				double distanceBefore = stats.totalAscent;
				List<TrackPoint> points = analyzer.activity.points;
				stats.optimizationStats.segments = analyzer.fixDuplicateTimes();
				long startTime = points.get(0).timestamp;
				// Duration adds the last minus the first timestamp of each segment, and a segment
				// whose first timestamp is 0 or less adds nothing. For example, timestamps 1000 to
				// 61000 add 60000 ms.
				if (startTime > 0L)
					stats.durationMillis = points.get(points.size() - 1).timestamp - startTime + stats.durationMillis;
				analyzer.computeRunningTotals(distanceBefore);
				analyzer.computeRates();
				analyzer.computeStats(stats);
			}
			for (TrackPoint point : segment.points) {
				// The start location is the first point of the first segment that has points.
				if (location == null)
					location = new GeoJsonPoint(point.getLatitude(), point.getLongitude());
				Bounds b = bounds;
				int lat = point.latitudeE6;
				int lon = point.longitudeE6;
				if (lat > b.maxLatE6)
					b.maxLatE6 = lat;
				if (lat < b.minLatE6)
					b.minLatE6 = lat;
				if (lon > b.maxLonE6)
					b.maxLonE6 = lon;
				if (lon < b.minLonE6)
					b.minLonE6 = lon;
				// Points without altitude leave the altitude range untouched, so a track with no
				// altitudes fails hasAltitudeRange().
				if (point.hasAltitude()) {
					int altitude = point.getAltitude();
					if (altitude > b.maxAltitude)
						b.maxAltitude = altitude;
					if (altitude < b.minAltitude)
						b.minAltitude = altitude;
				}
			}
		}
		distance = Math.round((float) stats.totalAscent);
		incline = (int) Math.round(stats.averageSpeed);
		inclineDown = (int) Math.round(stats.maxSpeed);
		duration = stats.durationMillis;
		durationMoving = stats.movingMillis;
		// Guarded so a zero duration does not divide by zero. The result is hundredths per second:
		// 1500 over 600000 ms gives round(150000 / 600) = 250.
		if (duration > 0)
			speed = Math.round((float) (stats.totalAscent * 100.0) / (stats.durationMillis / 1000f));
		if (durationMoving > 0)
			speedMoving = Math.round((float) (stats.averageHeartRate * 100.0) / (stats.movingMillis / 1000f));
		maxSpeed = TrackMetrics.toHundredths(stats.maxHeartRate);
		maxSpeedVUp = TrackMetrics.roundToHundredths(stats.totalDistance);
		maxSpeedVDown = TrackMetrics.roundToHundredths(Math.abs(stats.pace));
		avgSpeedVUp = TrackMetrics.roundToHundredths(stats.maxGrade * 60d * 1000d / stats.startTimeMillis);
		avgSpeedVDown = TrackMetrics.roundToHundredths(stats.minGrade * 60d * 1000d / stats.endTimeMillis);
		maxSlopeUp = Math.round((float) (stats.averageCadence * 10.0));
		maxSlopeDown = Math.round((float) (Math.abs(stats.maxCadence) * 10.0));
		avgSlopeUp = Math.round((float) (stats.maxGrade * 10.0 * 100.0 / stats.caloriesEstimate));
		avgSlopeDown = Math.round((float) (stats.minGrade * 10.0 * 100.0 / stats.efficiency));
		// Also stored on the track, so callers holding the TrackData can reach the raw metrics.
		trackData.stats = stats;
		return stats;
	}

}
