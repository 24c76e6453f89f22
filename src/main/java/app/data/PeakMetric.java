/*
 * Timestamped value that also reports a peak reading as a short.
 */
package app.data;

public interface PeakMetric extends Timestamped {
  short peak();
}
