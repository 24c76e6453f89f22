/*
 * Timestamped pressure reading. isFresh stays true for 10000 after the timestamp, and reference is
 * the scale SessionSensors uses to turn pressures into stored short units.
 */
package app.data;

public class PressureSample extends TimestampedSample implements Timestamped
{
  public float value;
  public static final LinearScale reference = new LinearScale(420f, 1070f, (short) 32500);

  @Override
  public boolean isFresh() {
    return timestamp + 10000L > System.currentTimeMillis();
  }

  public PressureSample(final float val, final long ts) {
    value = val;
    timestamp = ts;
  }

  public PressureSample() {
    value = 0f;
  }
}
