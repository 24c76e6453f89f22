/*
 * Exposes stats stored as JSON through the TrackStats getters, reading each number on demand and
 * returning 0 when the key is missing. Bounds and location are parsed once, on first request, and
 * cached in the public fields. toJson returns the wrapped object itself.
 */
package app.export;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonStats implements TrackStats {

	public final JSONObject json;
	public Bounds bounds;
	public GeoJsonPoint location;

	public JsonStats(JSONObject json) {
		this.json = json;
	}

	@Override
	public int getDistance() {
		return json.optInt("distance", 0);
	}

	@Override
	public int getSpeedMoving() {
		return json.optInt("speedMoving", 0);
	}

	@Override
	public int getIncline() {
		return json.optInt("incline", 0);
	}

	@Override
	public long getDuration() {
		return json.optLong("durationMoving", 0);
	}

	@Override
	public String getCalcMode() {
		return json.optString("calcMode");
	}

	@Override
	public int getAvgSpeedVDown() {
		return json.optInt("avgSpeedVDown", 0);
	}

	@Override
	public int getAvgSlopeDown() {
		return json.optInt("avgSlopeDown", 0);
	}

	@Override
	public int getMaxSpeed() {
		return json.optInt("maxSpeed", 0);
	}

	@Override
	public int getMaxSpeedVUp() {
		return json.optInt("maxSpeedVUp", 0);
	}

	@Override
	public int getMaxSpeedVDown() {
		return json.optInt("maxSpeedVDown", 0);
	}

	@Override
	public JSONObject toJson() {
		return json;
	}

	@Override
	public Bounds getBounds() {
		if (bounds == null) {
			// Expects [minLat, minLon, maxLat, maxLon]. A missing array keeps the empty defaults,
			// and a short or non-numeric one stops at the first bad entry, leaving the later
			// fields at their defaults.
			JSONArray ba = json.optJSONArray("bounds");
			bounds = new Bounds();
			if (ba != null)
				try {
					bounds.minLatE6 = ba.getInt(0);
					bounds.minLonE6 = ba.getInt(1);
					bounds.maxLatE6 = ba.getInt(2);
					bounds.maxLonE6 = ba.getInt(3);
				} catch (Exception ignored) {}
			final int minAltitude = json.optInt("minAlt", 5000000);
			final int maxAltitude = json.optInt("maxAlt", 5000000);
			// Both altitude keys must be present; otherwise the range stays at its defaults and
			// hasAltitudeRange() is false.
			if (minAltitude != 5000000 && maxAltitude != 5000000) {
				bounds.minAltitude = minAltitude;
				bounds.maxAltitude = maxAltitude;
			}
		}
		return bounds;
	}

	@Override
	public GeoJsonPoint getLocation() {
		if (location == null) {
			JSONObject obj = json.optJSONObject("loc");
			if (obj != null)
				try {
					// GeoJSON lists longitude before latitude. On any parse error location stays
					// null and is tried again on the next call.
					JSONArray coordinates = obj.getJSONArray("coordinates");
					double lon = coordinates.getDouble(0);
					double lat = coordinates.getDouble(1);
					location = new GeoJsonPoint(lat, lon);
				} catch (Exception ignore) {}
		}
		return location;
	}

	@Override
	public int getSpeed() {
		return json.optInt("speed", 0);
	}

	@Override
	public int getMaxSlopeDown() {
		return json.optInt("maxSlopeDown", 0);
	}

	@Override
	public int getInclineDown() {
		return json.optInt("inclineDown", 0);
	}

	@Override
	public int getMaxSlopeUp() {
		return json.optInt("maxSlopeUp", 0);
	}

	@Override
	public int getMinAltitude() {
		// Goes through getBounds(), so the altitude range is parsed lazily like the box.
		return getBounds().minAltitude;
	}

	@Override
	public int getMaxAltitude() {
		return getBounds().maxAltitude;
	}

	@Override
	public int getAvgSlopeUp() {
		return json.optInt("avgSlopeUp", 0);
	}

	@Override
	public int getAvgSpeedVUp() {
		return json.optInt("avgSpeedVUp", 0);
	}

}
