/*
 * Timestamped cadence reading whose value also serves as the weight it reports through Weighted.
 */
package app.data;

public class CadenceSample extends TimestampedSample implements Weighted
{
  public float value;

  @Override
  public float getWeight() {
    return value;
  }

  public CadenceSample(final float val, final long ts) {
    value = val;
    timestamp = ts;
  }

  public CadenceSample() {
    value = 0L;
  }
}
