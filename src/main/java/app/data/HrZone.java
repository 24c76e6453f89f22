package app.data;

import org.json.JSONObject;

/**
 * Represents a heart rate zone.
 *
 */
public class HrZone {

    /** index of this zone */
    public int index;

    /** abbreviation for this zone */
    public String abbr;
    /** full name for this zone */
    public String name;

    /** defines whether hrFrom and hrTil are absolute or relative (percentages) */
    public boolean absolute;
    public int hrFrom;
    public int hrTil;
    public int hrFromPct;
    public int hrTilPct;

    public int color;


    /**
     * Converts the given int to percent based on min and max.
     *
     * @param min the minimun corresponding to 0 percent
     * @param max the maximum corresponding to 100 percent
     * @param val the value to be transformed
     * @return percent value accoding to the parameters for the given value
     */
    public static int toPercent(int min, int max, int val) {
        // Values at or below min give 0 and at or above max give 100. In between the result is val
        // as a share of max, and min only sets the floor: min 70, max 160, val 115 gives
        // round(71.875) = 72.
        if (val <= min) return 0;
        if (val >= max) return 100;
        return Math.round((float) val / max * 100f);
    }

    /**
     * pct is clamped to 0..100 first, so the result stays within 0..max. For example, max 160 and
     * pct 50 give 80, and pct 120 gives 160.
     */
    public static int percentOf(int max, int pct) {
        if (pct < 0) {
            pct = 0;
        }
        else if (pct > 100) {
            pct = 100;
        }
        return Math.round(max * (pct / 100f));
    }

    /**
     * Converts the data in this object into a JSONObject.
     *
     * @return the JSONObject
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("index", index);
            json.put("abbr", abbr);
            json.put("name", name);
            json.put("absolute", absolute);
            json.put("hrFrom", hrFrom);
            json.put("hrTil", hrTil);
            json.put("hrFromPct", hrFromPct);
            json.put("hrTilPct", hrTilPct);
            json.put("color", color);
            return json;
        }
        catch (Throwable e) {
            // A checked JSONException leaves this method unchecked, so the signature needs no
            // throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads data from the given JSONObject and maps its entries into the respective functional data fields of
     * this instance.
     */
    public void fromJson(JSONObject json) {
        try {
            index = json.getInt("index");
            abbr = json.getString("abbr");
            // Only name may be missing. Any other absent or mistyped key throws a JSONException
            // unchecked, and the fields already read stay overwritten.
            name = json.optString("name");

            absolute = json.getBoolean("absolute");
            hrFrom = json.getInt("hrFrom");
            hrTil = json.getInt("hrTil");
            hrFromPct = json.getInt("hrFromPct");
            hrTilPct = json.getInt("hrTilPct");

            color = json.getInt("color");
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Orders the bounds of this zone and recalculates the derived values.
     *
     * @return whether the bounds had to be swapped
     */
    public boolean normalize(int hrMin, int hrMax) {
        int tmp;
        boolean invalid;

        // The absolute flag picks which pair is authoritative, and the other pair is always
        // recomputed from it.
        if (this.absolute) {
            if (this.hrFrom > this.hrTil) {
                tmp = this.hrFrom;
                this.hrFrom = this.hrTil;
                this.hrTil = tmp;
                invalid = true;
            }
            else {
                invalid = false;
            }

            // keep the percentages in sync with the absolute values
            this.hrFromPct = toPercent(hrMin, hrMax, this.hrFrom);
            this.hrTilPct = toPercent(hrMin, hrMax, this.hrTil);
        }
        else {
            if (this.hrFromPct > this.hrTilPct) {
                tmp = this.hrFromPct;
                this.hrFromPct = this.hrTilPct;
                this.hrTilPct = tmp;
                invalid = true;
            }
            else {
                invalid = false;
            }

            // keep the absolute values in sync with the percentages
            this.hrFrom = percentOf(hrMax, this.hrFromPct);
            this.hrTil = percentOf(hrMax, this.hrTilPct);
        }
        // This is true only when the two bounds had to be swapped.
        return invalid;
    }

    public HrZone() {
    }

    public HrZone(JSONObject json) {
        fromJson(json);
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(e), so the
        // compiler sees the branch end; nothing is ever returned.
        throw (T) thrown;
    }
}
