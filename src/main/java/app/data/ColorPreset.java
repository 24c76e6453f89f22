/*
 * Holds one color preset's fields and writes a subset of them (abbr, name, colorIndex, favorite)
 * to JSON, deriving the color index from the key.
 */
package app.data;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds configuration for a color preset.
 *
 */
public class ColorPreset {

    public String abbr = "", name = "", key = "idx:0";
    public int colorIndex = -1;
    public boolean favorite = false;
    public long sequence;
    public short sport = Sport.GENERIC.getValue();
    public short subSport = SubSport.GENERIC.getValue();
    public int rank = 1;
    public String category = "other";

    public int getColorIndex() {
        // While colorIndex is negative it is parsed from the key after its first four characters
        // and cached, so the default key "idx:0" yields 0; a shorter or non-numeric key throws.
        if (this.colorIndex < 0) {
            this.colorIndex = Integer.parseInt(key.substring(4));
        }
        return colorIndex;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("abbr", abbr);
        json.put("name", name);

        json.put("colorIndex", getColorIndex());
        json.put("favorite", favorite);
        return json;
    }
}
