package app.maps.catalog;

/** Callback type passed to MapDirectory#scan for progress reporting. */
public interface ScanListener {
    void onProgress(boolean force);
}
