/*
 * Declares the read-only view of a track's computed figures. It is shared by values computed from
 * points and values read back from stored JSON, and adds conversion to JSON, bounds and start
 * location.
 */
package app.export;

import org.json.JSONException;
import org.json.JSONObject;

public interface TrackStats {

	int getDistance();

	int getSpeedMoving();

	int getIncline();

	long getDuration();

	String getCalcMode();

	int getAvgSpeedVDown();

	int getAvgSlopeDown();

	int getMaxSpeed();

	int getMaxSpeedVUp();

	Bounds getBounds();

	int getMaxSpeedVDown();

	JSONObject toJson() throws JSONException;

	GeoJsonPoint getLocation();

	int getSpeed();

	int getMaxSlopeDown();

	int getInclineDown();

	int getMaxSlopeUp();

	int getMinAltitude();

	int getMaxAltitude();

	int getAvgSlopeUp();

	int getAvgSpeedVUp();

}
