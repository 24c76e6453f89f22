/*
 * Holds the catalog metadata of one map file: name, size, date, bounding box, languages, local
 * file and optional download URL. An entry is filled either from an opened map file's header or
 * from JSON, and toJson writes the form that fromJson reads back, except for the local file, which
 * the caller has to set.
 */
package app.maps.catalog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;

public class MapFileEntry {

    public String name;
    public long size;
    public long timestamp;
    public BoundingBox boundingBox;
    public String languages;
    public File file;
    public String url;

    /**
     * mapDb must already be open; size, timestamp, bounding box and languages are copied from its
     * header, while url stays null.
     */
    public static MapFileEntry fromMapFile(File mapFile, MapFile mapDb) {
        MapFileEntry entry = new MapFileEntry();
        entry.file = mapFile;
        entry.name = mapFile.getName();
        MapFileInfo info = mapDb.getMapFileInfo();
        entry.size = info.fileSize;
        entry.timestamp = info.mapDate;
        entry.boundingBox = info.boundingBox;
        entry.languages = info.languagesPreference;
        return entry;
    }

    /**
     * Fills the given entry or, when null, a new one; name, size, timestamp and boundingBox are
     * required and throw JSONException if missing, url and languages default to null.
     */
    public static MapFileEntry fromJson(JSONObject json, MapFileEntry entry) throws JSONException {
        if (entry == null)
            entry = new MapFileEntry();
        entry.name = json.getString("name");
        entry.size = json.getLong("size");
        entry.timestamp = json.getLong("timestamp");

        // The array holds minLatitude, minLongitude, maxLatitude, maxLongitude in the same order
        // toJson writes them.
        JSONArray boundingBoxObj = json.getJSONArray("boundingBox");
        entry.boundingBox = new BoundingBox(
                    boundingBoxObj.getDouble(0), boundingBoxObj.getDouble(1),
                    boundingBoxObj.getDouble(2), boundingBoxObj.getDouble(3)
                );
        entry.url = json.optString("url", null);
        entry.languages = json.optString("languages", null);

        return entry;
    }

    public File getFile() {
        return file;
    }

    /**
     * boundingBox must be set; url and languages are left out when null, which fromJson reads back
     * as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("size", size);
        json.put("timestamp", timestamp);
        if (url != null)
            json.put("url", url);
        JSONArray boundingBoxObj = new JSONArray();
        boundingBoxObj.put(boundingBox.minLatitude);
        boundingBoxObj.put(boundingBox.minLongitude);
        boundingBoxObj.put(boundingBox.maxLatitude);
        boundingBoxObj.put(boundingBox.maxLongitude);
        json.put("boundingBox", boundingBoxObj);
        if (languages != null)
            json.put("languages", languages);
        return json;
    }

}
