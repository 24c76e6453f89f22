/*
 * Keeps a list of sensor profiles, converts it to and from JSON, and looks profiles up by id or
 * name. toJson extends the base item's JSON with a "profiles" array holding one object per profile
 * and one key per field. The string constructor reads that array back, along with "lastSync" and
 * "lastUpd". findProfile and nameExists scan the list in order, so the first match wins if ids or
 * names repeat.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines sensor profile objects.
 *
 */
public class SensorProfiles extends SyncableItem {

    /**
     * getProfiles hands out this same list, so changes made through either reference show up in
     * later lookups and serialization.
     */
    public List<SensorProfile> profiles;

    @Override
    public JSONObject toJson() {
        try {
            // Starts from the base class's JSON so the profiles array sits alongside whatever that
            // writes.
            JSONObject json = super.toJson();

            JSONArray jProfiles = new JSONArray();
            for (SensorProfile p : profiles) {

                JSONObject j = new JSONObject();
                j.put("id", p.id);
                j.put("name", p.name);
                // The byte widens to an int in JSON; the string constructor casts it back with
                // (byte).
                j.put("antProximity", p.antProximity);

                j.put("antHrmEnabled", p.antHrmEnabled);
                j.put("antHrmDeviceNr", p.antHrmDeviceNr);
                j.put("antCadEnabled", p.antCadEnabled);
                j.put("antCadDeviceNr", p.antCadDeviceNr);
                j.put("antSpdEnabled", p.antSpdEnabled);
                j.put("antSpdDeviceNr", p.antSpdDeviceNr);
                j.put("antSdmEnabled", p.antSdmEnabled);
                j.put("antSdmDeviceNr", p.antSdmDeviceNr);
                j.put("antSncEnabled", p.antSncEnabled);
                j.put("antSncDeviceNr", p.antSncDeviceNr);
                j.put("antSpdWheelCF", p.antSpdWheelCF);
                j.put("antEnvEnabled", p.antEnvEnabled);
                j.put("antEnvDeviceNr", p.antEnvDeviceNr);

                j.put("bleHrmEnabled", p.bleHrmEnabled);
                // A null device string leaves this key absent, because org.json's put removes a
                // key given a null value; the reader then falls back to null.
                j.put("bleHrmDevice", p.bleHrmDevice);
                j.put("bleCadEnabled", p.bleCadEnabled);
                j.put("bleCadDevice", p.bleCadDevice);
                j.put("bleSncEnabled", p.bleSncEnabled);
                j.put("bleSncDevice", p.bleSncDevice);
                j.put("bleSpdWheelCF", p.bleSpdWheelCF);

                j.put("gpsEnabled", p.gpsEnabled);
                j.put("gpsSampleInterval", p.gpsSampleInterval);
                j.put("pressureEnabled", p.pressureEnabled);

                j.put("geoTachoLayout", p.geoTachoLayout);
                j.put("geoTachoItems", p.geoTachoItems);

                jProfiles.put(j);
            }

            json.put("profiles", jProfiles);
            return json;
        }
        catch (Throwable e) {
            // Any failure, including a checked JSONException from put or a null list, is rethrown
            // as the original exception without being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the first profile with the id; an unknown id throws IllegalStateException instead of
     * returning null.
     */
    public SensorProfile findProfile(final int profileId) {
        for (SensorProfile p : profiles) {
            if (profileId == p.id) {
                return p;
            }
        }
        throw new IllegalStateException("profile not found; id=" + profileId);
    }

    /** Whether a profile already has this name. */
    public boolean nameExists(final String name) {
        // Passing -1 as the excluded id means every profile is checked except one whose id is -1.
        return nameExists(name, -1);
    }

    /** Whether a profile other than the one with this id has this name. */
    public boolean nameExists(final String name, final int exceptId) {
        for (SensorProfile p : profiles) {
            // Profiles with a null name never match, the comparison is case-sensitive, and a null
            // name argument gives false.
            if (p.id != exceptId && p.name != null && p.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public List<SensorProfile> getProfiles() {
        return profiles;
    }

    @Override
    public String getType() {
        return "SensorProfiles";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public SensorProfiles() {
        // Starts with an empty list so toJson and the lookups work before any profile is added.
        this.profiles = new ArrayList<SensorProfile>();
    }

    /** Reads what toJson wrote; a missing key leaves the profile's field at its default. */
    public SensorProfiles(String json) throws JSONException {
        // Runs the no-arg constructor first so that profiles is an empty list before entries are
        // appended.
        this();
        JSONObject file = new JSONObject(json);
        // A missing lastSync or lastUpd reads as 0, but a missing "profiles" array throws
        // JSONException.
        lastSync = file.optLong("lastSync");
        lastUpdate = file.optLong("lastUpd");
        JSONArray jProfiles = file.getJSONArray("profiles");
        for (int i = 0; i < jProfiles.length(); i++) {
            JSONObject j = jProfiles.getJSONObject(i);
            SensorProfile p = new SensorProfile();
            // The id is required: an entry without it throws JSONException and aborts the whole
            // read.
            p.id = j.getInt("id");
            p.name = j.optString("name", null);
            // The narrowing cast keeps only the low eight bits, so values outside -128..127 wrap
            // around.
            p.antProximity = (byte) j.optInt("antProximity");

            p.antHrmEnabled = j.optBoolean("antHrmEnabled");
            p.antHrmDeviceNr = j.optInt("antHrmDeviceNr");
            p.antCadEnabled = j.optBoolean("antCadEnabled");
            p.antCadDeviceNr = j.optInt("antCadDeviceNr");
            p.antSpdEnabled = j.optBoolean("antSpdEnabled");
            p.antSpdDeviceNr = j.optInt("antSpdDeviceNr");
            p.antSdmEnabled = j.optBoolean("antSdmEnabled");
            p.antSdmDeviceNr = j.optInt("antSdmDeviceNr");
            p.antSncEnabled = j.optBoolean("antSncEnabled");
            p.antSncDeviceNr = j.optInt("antSncDeviceNr");
            p.antSpdWheelCF = j.optInt("antSpdWheelCF");
            p.antEnvEnabled = j.optBoolean("antEnvEnabled");
            p.antEnvDeviceNr = j.optInt("antEnvDeviceNr");

            p.bleHrmEnabled = j.optBoolean("bleHrmEnabled");
            p.bleHrmDevice = j.optString("bleHrmDevice", null);
            p.bleCadEnabled = j.optBoolean("bleCadEnabled");
            p.bleCadDevice = j.optString("bleCadDevice", null);
            p.bleSncEnabled = j.optBoolean("bleSncEnabled");
            p.bleSncDevice = j.optString("bleSncDevice", null);
            p.bleSpdWheelCF = j.optInt("bleSpdWheelCF");

            p.gpsEnabled = j.optBoolean("gpsEnabled");
            p.gpsSampleInterval = j.optInt("gpsSampleInterval");
            p.pressureEnabled = j.optBoolean("pressureEnabled");

            p.geoTachoLayout = j.optString("geoTachoLayout", null);
            p.geoTachoItems = j.optString("geoTachoItems", null);
            profiles.add(p);
        }
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
