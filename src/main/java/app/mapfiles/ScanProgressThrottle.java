package app.mapfiles;

import app.maps.catalog.ScanListener;

// callback class to notify the AsyncTask to update its progress.
public class ScanProgressThrottle implements ScanListener {
  public long lastPublishMillis;
  public final MapScanTask scanTask;

  public ScanProgressThrottle(MapScanTask task) {
    this.scanTask = task;
    this.lastPublishMillis = 0;
  }

  @Override
  public void onProgress(boolean force) {
    long ts = System.currentTimeMillis();
    // lastPublishMillis is the earliest time of the next publish, and force bypasses it. It starts
    // at 0, so the first call always publishes. Example: a publish at 5000 blocks until 6000.
    if (force || ts >= lastPublishMillis) {
      // only update every UPDATE_INTERVAL ms
      MapScanTask.publishScanProgress(scanTask, new ScanProgress[]{scanTask.progress});
      lastPublishMillis = ts + UPDATE_INTERVAL;
    }
  }

  private static final int UPDATE_INTERVAL = 1000; // millis
}
