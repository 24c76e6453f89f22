/*
 * Single shared recorder that adds sensor recording to the running timer it extends. Timer
 * transitions also start or stop the current session at the current time. Sensor callbacks copy
 * each reading into the matching module's sink and append an encoded value only while RUNNING, and
 * recordTime keeps a counter for each type. Every hook reads session, and lastSample reads the end
 * of its track under the track's lock.
 */
package app.data;

import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;

import java.util.List;

/**
 * Shared through instance. With no session, every sensor and timer hook returns without recording.
 */
public class WorkoutRecorder extends RunningTimer {
    public int index;
    public SessionSensors session;

    public static final WorkoutRecorder instance = new WorkoutRecorder();

    @Override
    public void pause() {
        // The timer pauses first, then the session stops at the current time.
        super.pause();
        if (session != null) session.stopSession(System.currentTimeMillis());
    }

    @Override
    public void onStart() {
        // Resuming from pause sets startTime to now and leaves the elapsed time as it was.
        if (state == State.PAUSED) {
            startTime = System.currentTimeMillis();
            state = State.RUNNING;
        }
        if (session != null) session.startSession(System.currentTimeMillis());
    }

    @Override
    public void onStop() {
        // Unlike onStart, this resets the elapsed time to 0 and forces RUNNING from any state
        // before starting the session.
        startTime = System.currentTimeMillis();
        elapsedMs = 0;
        state = State.RUNNING;
        if (session != null) session.startSession(System.currentTimeMillis());
    }

    @Override
    public void stop() {
        super.stop();
        if (session != null) session.stopSession(System.currentTimeMillis());
    }

    public TrackPoint lastSample() {
        TrackPoint out = null;
        TrackData track = getSampleStore();
        if (track != null) {
            // Reads under the track's monitor; the result is null when there is no session,
            // segment or point.
            synchronized (track) {
                if (track.segments != null && track.segments.size() > 0) {
                    List<TrackPoint> points = track.segments.get(track.segments.size() - 1).points;
                    if (points.size() > 0) {
                        out = points.get(points.size() - 1);
                    }
                }
            }
        }
        return out;
    }

    public SampleHistory getWidget(SensorType2 sensorType) {
        if (session == null) return null;
        // Null when there is no module for that type.
        return session.sensorModules.get(sensorType);
    }

    public TrackData getSampleStore() {
        return session == null ? null : session.track;
    }

    public void onBikeSpeed(Scalable wheelSpeed) {
        if (session == null)
            return;
        boolean active = state == State.RUNNING;
        SampleHistory module = session.sensorModules.get(SensorType2.BIKE_SPEED);
        if (module != null) {
            // The sink is cast to SpeedSample, so the BIKE_SPEED module must be built with one.
            SpeedSample sample = (SpeedSample) module.sink;
            short value;
            // Locks the source before the sink, the same order the other sensor hooks use.
            synchronized (wheelSpeed) {
                synchronized (sample) {
                    sample.speed = wheelSpeed.getScale();
                    sample.timestamp = wheelSpeed.getTimestamp();
                    // Encoded with SpeedSample.RANGE_MS while both locks are still held.
                    value = SpeedSample.RANGE_MS.toShort(sample.speed);
                }
            }
            // The sink is updated even while paused; only the append to the history needs RUNNING.
            if (active) {
                module.addValue(value);
            }
        }
    }

    public void recordTime(Counter.CounterType type, long timestamp) {
        if (session == null)
            return;
        boolean active = state == State.RUNNING;
        if (active) {
            Counter counter = session.counters.get(type);
            if (counter == null) {
                counter = new Counter(type);
                session.counters.put(type, counter);
            }

            // A negative startTime marks a counter that has not yet seen a timestamp.
            if (counter.startTime < 0) {
                counter.startTime = timestamp;
                counter.currentTime = timestamp;
            }
            else {
                // Start 1,000 and current 5,000, then 3,000 arrives: the total grows by 4,000 and
                // the counter restarts at 3,000.
                if (timestamp < counter.currentTime) {
                    // timestamp jumped back: keep the elapsed part and restart
                    counter.total += counter.currentTime - counter.startTime;
                    counter.startTime = timestamp;
                    counter.currentTime = timestamp;
                }
                else {
                    // The running span is currentTime minus startTime; total grows only on a
                    // backward jump.
                    counter.currentTime = timestamp;
                }
            }
        }
    }

    public void onHeartRate(PeakMetric metric) {
        if (session == null)
            return;
        boolean active = state == State.RUNNING;
        SampleHistory module = session.sensorModules.get(SensorType2.HRM);
        if (module != null) {
            // The HRM module's sink must be a PowerReading; it receives metric.peak() as its power
            // value.
            PowerReading reading = (PowerReading) module.sink;
            short average;
            synchronized (metric) {
                synchronized (reading) {
                    reading.timestamp = metric.getTimestamp();
                    average = reading.power = metric.peak();
                }
            }
            if (active) {
                module.addValue(average);
            }
        }
    }

    /** Cadence from the ANT+ foot pod or bike cadence sensor, kept as onBikeSpeed keeps the speed. */
    public void onCadence(Weighted cadence) {
        if (session == null)
            return;
        boolean active = state == State.RUNNING;
        SampleHistory module = session.sensorModules.get(SensorType2.CAD);
        if (module != null) {
            CadenceSample sample = (CadenceSample) module.sink;
            float value;
            synchronized (cadence) {
                synchronized (sample) {
                    sample.timestamp = cadence.getTimestamp();
                    value = sample.value = cadence.getWeight();
                }
            }
            if (active) {
                // Rounded to the nearest whole value before the append, so 87.6 becomes 88.
                module.addValue((short) Math.round(value));
            }
        }
    }

    public boolean isActive() {
        // True in both PAUSED and RUNNING.
        return state == State.PAUSED || state == State.RUNNING;
    }

    /**
     * Called once a new session is set up (StartWorkoutOptionsActivity). Nothing registers with
     * the recorder: the live screens read it on their timers, so there is no one to tell.
     */
    public void notifyStateChanged() {
    }
}
