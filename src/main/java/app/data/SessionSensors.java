/*
 * Sets up, from a workout's sensor switches and init data, one sample history per sensor type,
 * each with range bounds, a gap threshold and a sink object, alongside the session's counters and
 * track. startSession and stopSession bracket a lap through activeLap, which both share. The first
 * opens a TimeRange on the timeline and gives every history a new tier. The second closes the lap,
 * flushes the histories and folds running counters into their totals. Each returns at once when
 * called in the wrong state.
 */
package app.data;

import app.export.TrackData;

import java.util.HashMap;
import java.util.Map;

public class SessionSensors
{
  /**
   * Putting a history on an existing key replaces the earlier one.
   */
  public final Map<SensorType2, SampleHistory> sensorModules = new HashMap<>();
  public final Map<Counter.CounterType, Counter> counters = new HashMap<>();
  public final Timeline timeline;

  public String deviceName;
  public String label;
  public int[] zoneLimits;
  public int heartRateMax;

  public TrackData track;
  public boolean trackReplaced = false;
  /**
   * Holds the open lap, or null between sessions.
   */
  public TimeRange activeLap = null;
  public TrackData route;

  /**
   * Each enabled block builds a SampleHistory, sets its gap threshold and sink, and, except for
   * heart rate, derives rangeBounds with ZoneBounds: a middle range in the sample type's units,
   * converted to short units, inside the history's full value span.
   */
  public SessionSensors(final WorkoutSummary complex, final WorkoutInit dto) {
    timeline = new Timeline(6);
    track = new TrackData();
    zoneLimits = dto.zones;
    heartRateMax = dto.level;
    deviceName = dto.type;
    label = dto.note;
    if (complex.isHrmEnabled()) {
      SensorType2 sT = SensorType2.HRM;
      SampleHistory vh = new SampleHistory(1, 30, 240);
      vh.gapThreshold = 2500;
      vh.sink = new PowerReading();
      sensorModules.put(sT, vh);
      // Heart-rate bounds come from the init data, and a ProgressCalculator is attached only when
      // zones are set.
      int[] bounds = dto.computeHrZones();
      vh = sensorModules.get(sT);
      if (vh != null) {
        vh.rangeBounds = bounds;
        if (dto.zones != null) vh.histogram = new ProgressCalculator(dto.hrMin, dto.zones);
      }
    }
    // An enabled SDM later calls addCadence(false), which replaces this CAD entry.
    if (complex.isCadenceEnabled() || complex.isAntSncEnabled()) addCadence(true);
    if (complex.isAntEnvEnabled()) {
      SensorType2 sT = SensorType2.ENV;
      SampleHistory vh = new SampleHistory(5, 0, 900);
      ZoneBounds z = new ZoneBounds((short) 0, (short) 900);
      z.setRange(TemperatureData.CELSIUS_RANGE.toShort(14), TemperatureData.CELSIUS_RANGE.toShort(25));
      z.setAllFactors(0.15f);
      z.midFactor = 0.3f;
      int[] bounds = z.computeBoundaries();
      vh.gapThreshold = 30000;
      vh.rangeBounds = bounds;
      vh.sink = new TemperatureData();
      sensorModules.put(sT, vh);
    }
    if (complex.isAntSpdEnabled() || complex.isAntSncEnabled() || complex.isBleCadEnabled() || complex.isRecording()) {
      // Bike speed
      SensorType2 sT = SensorType2.BIKE_SPEED;
      SampleHistory vh = new SampleHistory(1, 0, 3000);
      ZoneBounds z = new ZoneBounds((short) 0, (short) 3000);
      // The km/h limits 12 and 33 are divided by 3.6 to give m/s before scaling.
      z.setRange(SpeedSample.RANGE_MS.toShort(12 / 3.6f), SpeedSample.RANGE_MS.toShort(33 / 3.6f));
      z.setAllFactors(0.25f);
      z.midFactor = 0.333f;
      int[] bounds = z.computeBoundaries();
      vh.gapThreshold = 5000;
      vh.rangeBounds = bounds;
      vh.sink = new SpeedSample();
      sensorModules.put(sT, vh);
    }
    if (complex.isPressureEnabled()) {
      SensorType2 sT = SensorType2.PRESSURE;
      SampleHistory vh = new SampleHistory(2, 0, 32500);
      ZoneBounds z = new ZoneBounds((short) 0, (short) 32500);
      // Middle range from 995 to 1035 on the pressure reference scale.
      z.setRange(PressureSample.reference.toShort(995), PressureSample.reference.toShort(1035));
      z.setAllFactors(0.2f);
      z.midFactor = 0.3f;
      int[] bounds = z.computeBoundaries();
      vh.gapThreshold = 5000;
      vh.rangeBounds = bounds;
      vh.sink = new PressureSample();
      sensorModules.put(sT, vh);
    }
    if (complex.isAntSdmEnabled()) {
      SensorType2 sT = SensorType2.SDM_SPEED;
      SampleHistory vh = new SampleHistory(1, 0, 1500);
      ZoneBounds z = new ZoneBounds((short) 0, (short) 1500);
      // Middle range from 7 to 14 km/h, converted to m/s.
      z.setRange(ScalarReading.LOW_RANGE.toShort(7 / 3.6f), ScalarReading.LOW_RANGE.toShort(14 / 3.6f));
      z.setAllFactors(0.25f);
      z.midFactor = 0.333f;
      int[] bounds = z.computeBoundaries();
      vh.gapThreshold = 5000;
      vh.rangeBounds = bounds;
      vh.sink = new ScalarReading();
      sensorModules.put(sT, vh);
      addCadence(false);
    }
    if (complex.isAntSpdEnabled() || complex.isFinished()) {
      SensorType2 sT = SensorType2.LINEAR_ACC;
      SampleHistory vh = new SampleHistory(2, 0, 30000);
      ZoneBounds z = new ZoneBounds((short) 0, (short) 30000);
      z.setRange(PercentSample.PERCENT_RANGE.toShort(2), PercentSample.PERCENT_RANGE.toShort(10));
      z.setAllFactors(0.2f);
      z.midFactor = 0.3f;
      int[] bounds = z.computeBoundaries();
      vh.gapThreshold = 5000;
      vh.rangeBounds = bounds;
      vh.sink = new PercentSample();
      sensorModules.put(sT, vh);
    }
  }

  /**
   * Running gives a middle range of 70–100 on a 0–200 span; otherwise it is 150–190 on a 0–240
   * span. Either way any existing CAD history is replaced.
   */
  public final void addCadence(boolean running) {
    // Cadence
    SampleHistory vh = new SampleHistory(1, 0, 210);
    int a = running ? 70 : 150;
    int b = running ? 100 : 190;
    int c = 200;
    if (!running) c = 240;
    ZoneBounds z = new ZoneBounds((short) 0, (short) c);
    z.setRange((short) a, (short) b);
    z.setAllFactors(0.2f);
    z.midFactor = 0.2f;
    int[] bounds = z.computeBoundaries();
    vh.gapThreshold = 2500;
    vh.sink = new CadenceSample();
    vh.rangeBounds = bounds;
    sensorModules.put(SensorType2.CAD, vh);
  }

  /**
   * Resetting lastTimestamp and adding a new tier to every history makes this lap's samples start
   * a separate tier; the call is ignored while a lap is open.
   */
  public void startSession(long ts) {
    if (activeLap != null) return;
    activeLap = new TimeRange(ts);
    timeline.append(activeLap);
    for (SampleHistory cbuf : sensorModules.values()) {
      cbuf.lastTimestamp = 0;
      cbuf.session = activeLap;
      cbuf.activeTier = new SampleHistory.Tier();
      cbuf.tiers.add(cbuf.activeTier);
    }
  }

  /**
   * Marks each running counter as stopped with startTime −1, which is what Counter.getValue
   * expects; the call is ignored when no lap is open.
   */
  public void stopSession(long endTime) {
    if (activeLap == null) return;
    activeLap.endTime = endTime;
    for (SampleHistory cbuf : sensorModules.values()) {
      cbuf.flush();
    }
    track.currentSegment = null;
    activeLap = null;
    for (Counter counter : counters.values()) {
      if (counter.startTime >= 0) {
        // Example: start 1000, current 4000 and total 500 leave total 3500.
        counter.total += (counter.currentTime - counter.startTime);
        counter.startTime = -1;
        counter.currentTime = 0;
      }
    }
  }

  public long getDistance() {
    final Counter c = counters.get(Counter.CounterType.DISTANCE);
    // Returns −1 when no distance counter exists.
    return c == null ? -1L : c.getValue();
  }

  // start time of the timeline, or the current time while it is empty
  public long getStartTime() {
    if (timeline.size() == 0) {
      return System.currentTimeMillis();
    }
    return timeline.getStartTime();
  }
}
