/*
 * Defines an ordered set of eighteen duration choices, from 2 to 60 minutes, each also stored in
 * milliseconds, and exposes them both as an array and as a list copy.
 */
package app.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DurationTable {
  public static final Duration[] DURATIONS = {
    new Duration(2),
    new Duration(4),
    new Duration(6),
    new Duration(8),
    new Duration(10),
    new Duration(12),
    new Duration(14),
    new Duration(16),
    new Duration(18),
    new Duration(20),
    new Duration(25),
    new Duration(30),
    new Duration(35),
    new Duration(40),
    new Duration(45),
    new Duration(50),
    new Duration(55),
    new Duration(60),
  };
  public static final List<Duration> DURATION_LIST = new ArrayList<>(DURATIONS.length);

  static {
    // Static initializers run in textual order, so DURATIONS is already filled here and the list
    // gets the same order.
    DURATION_LIST.addAll(Arrays.asList(DURATIONS));
  }

 public static class Duration {
    public final int minutes;
    public final long millis;

    public Duration(int minutes) {
      this.minutes = minutes;
      // The 1000L makes the product a long; for example, 60 minutes gives 3,600,000.
      this.millis = minutes * 60 * 1000L;
    }
  }
}
