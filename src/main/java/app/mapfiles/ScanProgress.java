package app.mapfiles;

// used to publish current results back to progress-dialog in app.
public class ScanProgress {
  public int mapCount;
  public int fileCount;
  public boolean cancelled;

  public ScanProgress() {
    super();
    mapCount = 0;
    fileCount = 0;
  }
}
