package app.mapfiles;

import app.maps.catalog.MapDirectory;
import app.maps.catalog.MapFileEntry;

public class LayerSpec {

    /**
     * 1 is directory and 2 is map file entry; other values come only via the third constructor.
     * The unused field stays null.
     */
    public final int kind;
    public MapDirectory item;
    public MapFileEntry info;

    /**
     * directory only, kind 1
     */
    public LayerSpec(final MapDirectory item) {
        kind = 1;
        this.item = item;
    }

    /**
     * map file entry only, kind 2
     */
    public LayerSpec(final MapFileEntry info) {
        kind = 2;
        this.info = info;
    }

    /**
     * directory with an explicit kind
     */
    public LayerSpec(final MapDirectory item, final int kind) {
        this.kind = kind;
        this.item = item;
    }
}
