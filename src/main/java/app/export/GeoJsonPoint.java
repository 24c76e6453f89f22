/*
 * Holds one immutable latitude/longitude pair and renders it either as a GeoJSON Point object or
 * as a readable debug string.
 */
package app.export;

import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonPoint {
	
	public final double latitude;
	public final double longitude;
	
	public GeoJsonPoint(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}
	
	/**
	 * Returns null instead of an object when either coordinate is NaN or infinite. Otherwise the
	 * coordinates are written longitude first, so lat 48.1 and lon 11.5 become [11.5, 48.1].
	 */
	public org.json.JSONObject toGeoJson() throws JSONException {
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return null;
		}
		if (Double.isInfinite(latitude) || Double.isInfinite(longitude)) {
			return null;
		}
		JSONObject geo = new JSONObject();
		geo.put("type", "Point");
		
		JSONArray pair = new JSONArray();
		// x=longitude y=latitude
		pair.put(longitude);
		pair.put(latitude);
		
		geo.put("coordinates", pair);
		return geo;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = StringUtils.newBuilder("GeoJsonPoint{lat=");
		sb.append(latitude)
		.append(", lon=")
		.append(longitude)
		.append('}');
		return sb.toString();
	}
	


}
