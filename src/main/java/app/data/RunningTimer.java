/*
 * Elapsed milliseconds are the stored elapsedMs, plus the live interval while startTime is
 * nonzero.
 */
package app.data;

public abstract class RunningTimer extends Stopwatch {

  public long elapsedMillis() {
    if (startTime == 0) {
      return elapsedMs;
    }
    return System.currentTimeMillis() - startTime + elapsedMs;
  }
}
