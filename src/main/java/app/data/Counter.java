/*
 * While started, getValue adds the span currentTime − startTime to the stored total; a startTime
 * of −1 means stopped. The given type is not stored.
 */
package app.data;

public class Counter
{
  public long total;
  public long startTime = -1;
  public long currentTime;

  public Counter(final CounterType type) {}

  public enum CounterType
  {
    CALORIES,
    STRIDES,
    DISTANCE,
    CRANK_REVS,
    WHEEL_REVS
  }

  public long getValue() {
    if (startTime < 0) return total;
    return (currentTime - startTime) + total;
  }
}
