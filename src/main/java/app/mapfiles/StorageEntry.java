/*
 * Extends a map file entry with a directory type and a relative path, and adds both to its JSON
 * form. The copy constructor takes the name, size, timestamp, bounding box and url from an
 * existing entry, leaving the two new fields at their default values.
 */
package app.mapfiles;

import androidx.annotation.NonNull;

import app.maps.catalog.MapFileEntry;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * map file entry together with its directory type and relative path
 */
public class StorageEntry extends MapFileEntry {

    public int dirType;
    public String relativePath;

    public StorageEntry() {
        super();
    }

    public StorageEntry(@NonNull final MapFileEntry mapFileEntry) {
        super();
        this.name = mapFileEntry.name;
        this.size = mapFileEntry.size;
        this.timestamp = mapFileEntry.timestamp;
        this.boundingBox = mapFileEntry.boundingBox;
        this.url = mapFileEntry.url;
    }

    @Override
    @NonNull
    public File getFile() {
        // Always throws IllegalStateException, so callers cannot get a File from this type.
        throw new IllegalStateException("getMapFile");
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // The two extra keys are added on top of the fields written by the base class.
        final JSONObject rslt = super.toJson();
        rslt.put("dirType", dirType);
        rslt.put("relativePath", relativePath);
        return rslt;
    }
}
