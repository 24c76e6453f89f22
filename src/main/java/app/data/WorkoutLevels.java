package app.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the six heart rate zones and the user's minimum and maximum heart rate. It is persisted
 * under type "WorkoutLevels" at version 1.
 */
public class WorkoutLevels extends SyncableItem {

    /**
     * The zone levels for the user.
     */
    public HrZone[] levels;

    /**
     * The minimum heart rate for the user.
     */
    public int hrMin;

    /**
     * The maximum heart rate for the user.
     */
    public int hrMax;

    @Override
    public String getType() {
        return "WorkoutLevels";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        JSONObject data = new JSONObject();
        json.put("data", data);

        JSONArray jLevels = new JSONArray();
        for (int i = 0; i < levels.length; i++) {
            // levels and every entry in it must be non-null.
            jLevels.put(i, levels[i].toJson());
        }
        data.put("levels", jLevels);
        data.put("hrMin", hrMin);
        data.put("hrMax", hrMax);

        return json;
    }


    /**
     * Returns the hrTil values as integer array.
     *
     * @return the values of hrTil
     */
    public int[] getHrTilValues() {
        // This always reads exactly six zones. A shorter levels array throws
        // ArrayIndexOutOfBoundsException, and extra zones are ignored.
        int[] tilVals = new int[6];
        for (int i = 0; i < tilVals.length; i++) {
            tilVals[i] = levels[i].hrTil;
        }
        return tilVals;
    }

    /**
     * Recalculates the level fields to ensure a valid state.
     */
    public void recalculate() {

        // ensure to recalculate all level fields
        for (HrZone l : levels) {
            // Normalizing first gives every zone absolute bounds from its authoritative side
            // before they are chained.
            l.normalize(hrMin, hrMax);
        }

        // ensure every level starts right after the previous level
        HrZone l1;
        HrZone l2;

        // Only the absolute bounds are chained. The percentage fields keep the values set by
        // normalize.
        for (int i = 1; i < 6; i++) {

            l1 = levels[i - 1];
            l2 = levels[i];

            // For ints, this condition holds only when hrFrom equals the previous hrTil + 1. For
            // example, a previous hrTil of 120 forces hrFrom to 121 and hrTil to at least 122.
            if (!(l2.hrFrom > l1.hrTil && l2.hrFrom <= l1.hrTil + 1)) {
                l2.hrFrom = l1.hrTil + 1;
            }
            if (l2.hrTil <= l2.hrFrom) {
                l2.hrTil = l2.hrFrom + 1;
            }
        }
    }

    /**
     * ctor
     *
     * @param json Constructor parameter (the json string to unpack into this object.)
     * @throws org.json.JSONException to signal that reading the passed-in json string failed (or that the type does not match).
     */
    public WorkoutLevels(String json) throws JSONException {
        JSONObject file = new JSONObject(json);
        // lastSync, lastUpd, type and data are required keys, and a type other than this class's
        // type throws.
        lastSync = file.getLong("lastSync");
        lastUpdate = file.getLong("lastUpd");

        file.optInt("ver", getVersion());
        String type = file.getString("type");
        if (!getType().equals(type)) {
            throw new JSONException("type mismatch: expected=" + getType() + " is=" + type);
        }

        JSONObject data = file.getJSONObject("data");

        JSONArray jLevels = data.getJSONArray("levels");
        // The array length comes from the JSON and is not forced to six, while getHrTilValues and
        // recalculate expect six zones.
        levels = new HrZone[jLevels.length()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new HrZone(jLevels.getJSONObject(i));
        }
        hrMin = data.getInt("hrMin");
        hrMax = data.getInt("hrMax");
    }

    public WorkoutLevels() {
    }

    /**
     * Initializes the levels of the given instance.
     * Used to initialize an empty version of this class.
     *
     * @param l           the instance to initialize
     * @param levelAbbrs  the abbreviations for this data
     * @param levelNames  the names for this data
     * @return the given instance
     */
    public static WorkoutLevels initLevels(WorkoutLevels l, String[] levelAbbrs, String[] levelNames) {
        l.levels = new HrZone[6];
        // The defaults are relative zones, so their absolute bounds derive from hrMax. For
        // example, 50 percent of 160 gives 80.
        l.hrMin = 70;
        l.hrMax = 160;
        for (int i = 0; i < 6; i++) {
            // This needs at least six Zone constants. The first six supply the default percentage
            // bounds.
            Zone z = Zone.values()[i];
            boolean hrZoneAbsolute = false;

            HrZone lev = new HrZone();
            // A null or short array falls back to the Zone constant's name.
            String levelAbbr = levelAbbrs != null && levelAbbrs.length > i ? levelAbbrs[i] : z.name();
            String levelName = levelNames != null && levelNames.length > i ? levelNames[i] : z.name();
            int levelZoneIndex = i;
            lev.index = levelZoneIndex;
            lev.abbr = levelAbbr;
            lev.name = levelName;
            lev.absolute = hrZoneAbsolute;
            lev.hrFromPct = (int) z.lowBound;
            lev.hrTilPct = (int) z.highBound;
            l.levels[i] = lev;
        }
        l.recalculate();
        return l;
    }

    /**
     * Creates a new instance of this class and initializes its data.
     *
     * @param levelAbbrs the abbreviations for the levels
     * @param levelNames the names for the levels
     * @return the new instance
     */
    public static WorkoutLevels create(String[] levelAbbrs, String[] levelNames) {
        WorkoutLevels l = new WorkoutLevels();
        return initLevels(l, levelAbbrs, levelNames);
    }

}
