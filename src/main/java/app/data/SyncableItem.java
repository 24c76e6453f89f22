/*
 * Base for entities serialized to JSON with sync times, a type tag and an entity version taken
 * from the subclass.
 */
package app.data;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncableItem {

    public long lastSync, lastUpdate;

    /**
     * Calls the subclass hooks getType and getVersion, so both must return valid values whenever
     * serialization runs.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("lastSync", lastSync);
        json.put("lastUpd", lastUpdate);

        json.put("type", getType());

        json.put("ver", getVersion());

        return json;
    }

    public abstract String getType();

    /**
     * Integer number which represents inner version of entity.
     */
    public abstract int getVersion();
}
