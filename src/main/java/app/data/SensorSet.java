package app.data;

import java.util.HashMap;
import java.util.Map;

public class SensorSet
{
  public final Map<SensorType2, Timestamped> sensors = new HashMap<>();

  /**
   * Only a weight sensor entry is ever added, and only when isGpsEnabled is true; otherwise the map
   * stays empty.
   */
  public SensorSet(final WorkoutSummary w) {
    if (w.isGpsEnabled()) {
      final WeightSensorData wsd = new WeightSensorData();
      sensors.put(SensorType2.WGT, wsd);
    }
  }
}
