package app.mapfiles;

import app.maps.catalog.MapFileEntry;

/** Compares map entries. */
public class FileNameComparator {

    /** Compare two entries by name. */
    public static int compareByName(MapFileEntry autoEntry, MapFileEntry e) {
        // The comparison is case-insensitive, so "Alps" sorts before "berlin". A null name throws.
        return autoEntry.name.toLowerCase().compareTo(e.name.toLowerCase());
    }
}
