/*
 * Encodes a workout into a FIT activity file. writeFit first writes file id, device info, sport
 * and workout messages, then takes one of three paths: a summary-only session and activity when
 * the workout is not fully loaded or has no samples, a path that samples histogram series at a
 * fixed step through each time range, or a path that writes one record per GPS track point of each
 * segment. Each sampled path brackets a range or segment with START and STOP timer events and ends
 * with STOP_ALL, a session stop event, the session and the activity. The sensorFlags bitmask,
 * tested by hasFlag, decides which record fields are filled, and applySportInfo puts the preset's
 * sport on every session.
 */
package app.fit.export;

import app.data.BioData;
import app.data.ColorPreset;
import app.data.HistogramData;
import app.data.PressureSample;
import app.data.ScalarReading;
import app.data.SensorType2;
import app.data.SpeedSample;
import app.data.TemperatureData;
import app.data.TimeRange;
import app.data.Units;
import app.data.Workout;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.WorkoutMesg;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

/**
 * Writes a Workout as a Garmin FIT activity file
 */
public class FitExporter {

    /**
     * Multiplied by 10000 to form the high part of the file's serial number.
     */
    public final int unitId;
    /**
     * Bitmask read through hasFlag; writeFit tests bits 1, 2, 4, 8, 16, 64, 128 and 256 to decide
     * which record fields get filled.
     */
    public final int sensorFlags;
    /**
     * When true the track path reads workout.data.getActiveSamples(), otherwise
     * workout.data.rawSamples.
     */
    public final boolean useAlternateSource;

    public FitExporter(int unitId, int sensorFlags, boolean useAlternateSource) {
        this.unitId = unitId;
        this.sensorFlags = sensorFlags;
        this.useAlternateSource = useAlternateSource;
    }
    
    /**
     * Writes one timer event with a manual trigger; writeFit calls it with START before each range
     * or segment, STOP after it and STOP_ALL once after the last, all on the same encoder.
     */
    public final void writeTimerEvent(FileEncoder encoder, DateTime eventTime, EventType eventType) {
        EventMesg event = new EventMesg();
        event.setTimestamp(eventTime);
        event.setEvent(Event.TIMER);
        event.setEventType(eventType);
        event.setTimerTrigger(TimerTrigger.MANUAL);
        encoder.write(event);
    }    
    
    /**
     * colorPreset may be null, in which case sport and sub sport stay GENERIC and the sport
     * message gets no name.
     */
    public void writeFit(Workout workout, ColorPreset colorPreset, File fitFile) {
        // Targets FIT protocol 2.0; every message below goes through this one encoder, so the
        // order of the write calls is the order in the file.
        FileEncoder encode = new FileEncoder(fitFile, com.garmin.fit.Fit.ProtocolVersion.V2_0);
        try {
        FileIdMesg fileId = new FileIdMesg();
        fileId.setManufacturer(255);
        fileId.setType(com.garmin.fit.File.ACTIVITY);
        fileId.setProduct(17324);
        // Serial is unitId * 10000 plus a random 0 to 9999: unitId 12 gives a value from 120000 to
        // 129999, so two files from one unit usually differ.
        fileId.setSerialNumber(this.unitId * 10000L + (long) (Math.random() * 10000));
        fileId.setTimeCreated(new DateTime(new Date()));
        encode.write(fileId);
        DeviceInfoMesg deviceInfo = new DeviceInfoMesg();
        deviceInfo.setTimestamp(new DateTime(new Date()));
        deviceInfo.setManufacturer(255);
        encode.write(deviceInfo);
        Sport sport = Sport.GENERIC;
        SubSport subSport = SubSport.GENERIC;
        String sportName = null;
        if (colorPreset != null) {
            sport = Sport.getByValue(colorPreset.sport);
            subSport = SubSport.getByValue(colorPreset.subSport);
            sportName = colorPreset.name;
        }
        SportMesg sportMesg = new SportMesg();
        sportMesg.setSport(sport);
        sportMesg.setSubSport(subSport);
        if (sportName != null) {
            sportMesg.setName(sportName);
        }
        encode.write(sportMesg);
        WorkoutMesg wktMesg = new WorkoutMesg();
        String title = workout.title(24);
        wktMesg.setWktName(title);
        encode.write(wktMesg);

        // Summary-only path, taken when the workout is not fully loaded or is loaded with zero
        // samples: no records or timer events, just a session and an activity built from execDate
        // and duration. Because of the short-circuit, workout.data is read only for a fully loaded
        // workout.
        if (!workout.isFullyLoaded() || workout.data.sampleCount() == 0) {
            long duration = workout.duration;
            long endTimeMillis = workout.execDate + duration;
            DateTime endTime = new DateTime(new Date(endTimeMillis));
            // Seconds with the fraction kept: a duration of 90500 ms gives 90.5, used for both
            // timer and elapsed time.
            Float totalTime = duration / 1000f;
            SessionMesg sessionMesg = new SessionMesg();
            sessionMesg.setStartTime(new DateTime(new Date(workout.execDate)));
            sessionMesg.setTimestamp(endTime);
            sessionMesg.setTotalTimerTime(totalTime);
            sessionMesg.setTotalElapsedTime(totalTime);
            BioData bioData = workout.bio;
            if (bioData != null) {
                sessionMesg.setTotalCalories(bioData.netCalories);
            }
            applySportInfo(colorPreset, sessionMesg);
            encode.write(sessionMesg);

            ActivityMesg actMesg = new ActivityMesg();
            actMesg.setTimestamp(endTime);
            actMesg.setType(Activity.MANUAL);
            actMesg.setNumSessions(1);
            actMesg.setTotalTimerTime(totalTime);
            encode.write(actMesg);
        } else {
            // Without hasSamples the records come from histogram series sampled at a fixed step
            // per time range; with it they come from GPS track points.
            if (!workout.hasSamples()) {
                // Each series is read from the field WorkoutJson keeps it in; powerSeries is the
                // bike speed.
                HistogramData hrSeries = workout.data.heartRateSeries;
                HistogramData cadenceSeries = workout.data.speedSeries;
                HistogramData speedSeries = workout.data.pressureSeries;
                HistogramData tempSeries = workout.data.cadenceSeries;
                HistogramData pressureSeries = workout.data.powerSeries;
                HistogramData powerSeries = workout.data.temperatureSeries;
                // Null entries stand for series the workout lacks and are skipped when picking the
                // interval and when filling records.
                HistogramData[] buckets = new HistogramData[]{hrSeries,  
                    cadenceSeries, 
                    speedSeries, 
                    tempSeries, 
                    pressureSeries, 
                    powerSeries};
                // The record interval is the smallest bucket size among the available series.
                int sampleInterval = Integer.MAX_VALUE;
                for(int i=0; i < buckets.length; ++i) {
                    if (buckets[i] != null) {
                        sampleInterval = Math.min(sampleInterval, buckets[i].bucketSize);
                    }
                }
                // With no series at all the interval becomes -1 and the test below skips records,
                // session and activity, so the file holds only the opening messages; the same
                // happens when samples is null.
                if (sampleInterval == Integer.MAX_VALUE) {
                    sampleInterval = -1;
                }
                
                if (sampleInterval >= 0 && workout.data.samples != null) {
                    // Index of the current range, passed to each valueAt together with the offset
                    // from that range's start.
                    int trackIdx = -1;
                    // Running distance over all ranges; it is not reset between ranges.
                    double distanceAccum = 0.0;
                    DateTime lastEndDateTime = null;
                    DateTime startDateTime = null;
                    Iterator<TimeRange> trackIter = workout.data.samples.iterator();
                    while (trackIter.hasNext()) {
                        TimeRange track = trackIter.next();
                        ++trackIdx;
                        long trackStart = track.startTime;
                        long rangeEnd = track.endTime;
                        // The session start is the start of the first range.
                        if (startDateTime == null) {
                            startDateTime = new DateTime(new Date(trackStart));
                        }
                        // One RecordMesg is rewritten in place for every timestamp of this range,
                        // so a field set for one timestamp stays on later records of the range
                        // unless a later pass sets it again, as with pressure when its value is
                        // negative or speed when neither series has a value.
                        RecordMesg recordMesg = new RecordMesg();
                        writeTimerEvent(encode,  
                                new DateTime(new Date(trackStart)), 
                                EventType.START);
                        long timestamp = trackStart;
                        // Records fall at trackStart, trackStart + interval and so on while before
                        // rangeEnd: a range from 0 to 5000 ms with a 2000 ms interval gives
                        // records at 0, 2000 and 4000.
                        while (timestamp < rangeEnd) {
                            recordMesg.setTimestamp(new DateTime(new Date(timestamp)));
                            if (hrSeries != null && hasFlag(4)) {
                                // valueAt takes the offset from the range start; a negative result
                                // means no reading and is written as FIT's invalid value for the
                                // field.
                                short value = hrSeries.valueAt(trackIdx, timestamp - trackStart);
                                if (value < 0) {
                                    recordMesg.setHeartRate(Fit.UINT8_INVALID);
                                } else {
                                    recordMesg.setHeartRate(Short.valueOf(value));
                                }
                            }
                            if (cadenceSeries != null && hasFlag(16)) {
                                short value = cadenceSeries.valueAt(trackIdx, timestamp - trackStart);
                                if (value < 0) {
                                    recordMesg.setCadence(Fit.UINT8_INVALID);
                                } else {
                                    recordMesg.setCadence(Short.valueOf(value));
                                }
                            }
                            if (tempSeries != null && hasFlag(8)) {
                                short value = tempSeries.valueAt(trackIdx, timestamp - trackStart);
                                if (value < 0) {
                                    recordMesg.setTemperature(Fit.SINT8_INVALID);
                                } else {
                                    // Mapped to Celsius and rounded to a whole degree to fit the
                                    // signed byte field: 21.6 becomes 22.
                                    float tempC = TemperatureData.CELSIUS_RANGE.toFloat(value);
                                    recordMesg.setTemperature((byte) ((Math.round(tempC))));
                                }
                            }
                            if (pressureSeries != null && hasFlag(64)) {
                                short value = pressureSeries.valueAt(trackIdx, timestamp - trackStart);
                                if (value >= 0) {
                                    // Converted through PressureSample.reference, scaled with
                                    // Units.fractionToPercent and rounded before storing.
                                    float pressure = PressureSample.reference.toFloat(value);
                                    recordMesg.setAbsolutePressure(Math.round(Units.fractionToPercent(pressure)));
                                }
                            }
                            // Entered when either speed (128) or distance (256) is wanted, since
                            // distance is built up from the speed.
                            if (hasFlag(128) || hasFlag(256)) {
                                short speedValue = -1;
                                Float speedMetric = null;
                                if (speedSeries != null) {
                                    speedValue = speedSeries.valueAt(trackIdx, timestamp - trackStart);
                                    if (speedValue >= 0) {
                                        // Each series has its own scale: this one goes through
                                        // ScalarReading.LOW_RANGE, the bike series below through
                                        // SpeedSample.RANGE_MS.
                                        speedMetric = ScalarReading.LOW_RANGE.toFloat(speedValue);
                                    }
                                }
                                // Falls back to the bike speed series when no SDM speed is available.
                                if (speedMetric == null && powerSeries != null) {
                                    speedValue = powerSeries.valueAt(trackIdx, timestamp - trackStart);
                                    if (speedValue >= 0) {
                                        speedMetric = SpeedSample.RANGE_MS.toFloat(speedValue);
                                    }
                                }
                                if (speedMetric != null) {
                                    if (hasFlag(128)) {
                                        recordMesg.setSpeed(speedMetric);
                                    }
                                    if (hasFlag(256)) {
                                        float speedKmPs = speedMetric;
                                        long durationMs = sampleInterval;
                                        // Distance grows by speed times the interval in seconds: a
                                        // speed of 3.0 over a 2000 ms interval adds 6.0.
                                        distanceAccum += (speedKmPs * durationMs)/1000f;
                                        recordMesg.setDistance((float) distanceAccum);
                                    }
                                }
                            }
                            encode.write(recordMesg);
                            timestamp += sampleInterval;
                        }
                        DateTime endDateTime = new DateTime(new Date(rangeEnd));
                        // Each range is closed by a STOP timer event at its end time, followed by
                        // its lap.
                        writeTimerEvent(encode, endDateTime, EventType.STOP);
                        lastEndDateTime = endDateTime;
                        // Lap per track.
                        long durationMs = rangeEnd - trackStart;
                        // Long division drops the fraction before the cast: a 2500 ms range gives
                        // a lap of 2.0 s.
                        Float lapDuration = (float) (durationMs / 1000);
                        LapMesg lapMesg = new LapMesg();
                        lapMesg.setEvent(Event.LAP);
                        lapMesg.setEventType(EventType.STOP);
                        lapMesg.setTimestamp(new DateTime(new Date(rangeEnd)));
                        lapMesg.setStartTime(new DateTime(new Date(trackStart)));
                        lapMesg.setTotalElapsedTime(lapDuration);
                        lapMesg.setTotalTimerTime(lapDuration);
                        encode.write(lapMesg);
                    }
                    // Timer time counts only sampled time as reported by totalDuration, while
                    // elapsed time below runs from the first range start to the session end.
                    long totalDurationMs = workout.data.samples.totalDuration();
                    long endTimeMillis = workout.execDate + workout.duration;
                    long sampledEndTimeMillis = lastEndDateTime.getDate().getTime();
                    // The session end is the later of execDate + duration and the last range end:
                    // if execDate + duration falls 5 s before the last range ends, the range end
                    // is used.
                    if (endTimeMillis < sampledEndTimeMillis) {
                        endTimeMillis = sampledEndTimeMillis;
                    }
                    long totalElapsedMs = endTimeMillis - startDateTime.getDate().getTime();
                    // Closing sequence: STOP_ALL timer event and session stop event at the last
                    // range end, then the session, then the activity.
                    writeTimerEvent(encode, lastEndDateTime, EventType.STOP_ALL);
                    EventMesg sessionStopMesg = new EventMesg();
                    sessionStopMesg.setTimestamp(lastEndDateTime);
                    sessionStopMesg.setEvent(Event.SESSION);
                    sessionStopMesg.setEventType(EventType.STOP_DISABLE_ALL);
                    encode.write(sessionStopMesg);
                    SessionMesg sessionMesg = new SessionMesg();
                    sessionMesg.setStartTime(startDateTime);
                    sessionMesg.setTimestamp(new DateTime(new Date(endTimeMillis)));
                    sessionMesg.setTotalElapsedTime(totalElapsedMs / 1000f);
                    BioData bioData = workout.bio;
                    if (bioData != null) {
                        sessionMesg.setTotalCalories(bioData.netCalories);
                    }
                    // Whole seconds here, while the activity keeps the fraction: 2500 ms gives 2.0
                    // here and 2.5 on the activity.
                    sessionMesg.setTotalTimerTime((float) (totalDurationMs / 1000));
                    applySportInfo(colorPreset, sessionMesg);
                    encode.write(sessionMesg);
                    ActivityMesg actMesg = new ActivityMesg();
                    actMesg.setTimestamp(new DateTime(new Date(endTimeMillis)));
                    actMesg.setType(Activity.MANUAL);
                    actMesg.setNumSessions(1);
                    actMesg.setTotalTimerTime(totalDurationMs / 1000f);
                    encode.write(actMesg);
                }
            } else {
                DateTime lastEndDateTime = null;
                DateTime startDateTime = null;
                TrackData trackData = useAlternateSource ? workout.data.getActiveSamples() : workout.data.rawSamples;
                float distanceAccum = 0.0f;
                long totalDurationMs = 0;
                for(Segment segment : trackData.segments) {
                    // Empty segments get no timer events or records and add nothing to the totals.
                    if (segment.isEmpty()) {
                        continue;
                    }
                    TrackPoint segStartTrackPt = segment.points.get(0);
                    TrackPoint segEndTrackPt = segment.getLastPoint();
                    long segStartTime = segStartTrackPt.timestamp;
                    long segEndTime = segEndTrackPt.timestamp;
                    // Sum of each segment's first-to-last point span, so gaps between segments are
                    // not counted: segments at 0 to 60 s and 120 to 180 s give 120000 ms.
                    totalDurationMs += (segEndTime - segStartTime);
                    // Session start is the first point of the first non-empty segment.
                    if (startDateTime == null) {
                        startDateTime = new DateTime(new Date(segStartTime));
                    }
                    // Timer event at start of segment.
                    writeTimerEvent(encode, new DateTime(new Date(segStartTime)), EventType.START);
                    // Reset per segment, so only distances between neighbouring points of one
                    // segment are added and the gap to the next segment adds none.
                    TrackPoint previous = null;
                    for(TrackPoint pt : segment.points) {
                        if (previous != null) {
                            double distance = pt.distanceTo(previous);
                            distanceAccum += distance;
                        }
                        // A fresh record per point, so any field not set for this point stays
                        // absent.
                        RecordMesg record = new RecordMesg();
                        // Degrees to FIT semicircles.
                        record.setPositionLat((int) Math.round(pt.getLatitude() * (2147483648.0 / 180.0)));
                        record.setPositionLong((int) Math.round(pt.getLongitude() * (2147483648.0 / 180.0)));
                        // The point's distance field is written as GPS accuracy, rounded to a
                        // whole number, and only when positive.
                        if (pt.distance > 0.0f) {
                            float accuracy = pt.distance;
                            record.setGpsAccuracy((short) (Math.round(accuracy)));
                        }
                        // Distance is written whatever sensorFlags holds; the first point of the
                        // first segment gets 0.
                        record.setDistance((float) distanceAccum);
                        if (hasFlag(2)) {
                            // An altitude is written only when the point has one.
                            Double altitude = pt.hasAltitude() ? TrackPoint.centiToDouble(pt.getAltitude()) : null;
                            if (altitude != null) {
                                float altitudeFloat = altitude.floatValue();
                                record.setAltitude(altitudeFloat);                                
                            }
                        }
                        // Without bit 1 the record carries no timestamp.
                        if (hasFlag(1)) {
                            DateTime dateTime = new DateTime(new Date(pt.timestamp));
                            record.setTimestamp(dateTime);
                        }
                        if (hasFlag(4)) {
                            // workout.valueAt looks up the sensor reading at the point's time;
                            // null leaves heart rate unset.
                            Short hrValue = workout.valueAt(SensorType2.HRM, pt.timestamp);
                            if (hrValue != null) {
                                record.setHeartRate(hrValue);
                                
                            }
                        }
                        if (hasFlag(16)) {
                            Short rpmValue = workout.valueAt(SensorType2.CAD, pt.timestamp);
                            if (rpmValue != null) {
                                record.setCadence(rpmValue);
                            }
                        }
                        if (hasFlag(8)) {
                            Short tempShortValue = workout.valueAt(SensorType2.ENV, pt.timestamp);
                            if (tempShortValue != null) {
                                // Converted to Celsius and rounded into the signed byte field, as
                                // in the histogram path.
                                float tempC = TemperatureData.CELSIUS_RANGE.toFloat(tempShortValue.shortValue());
                                record.setTemperature((byte) ((Math.round(tempC))));
                            }
                        }
                        if (hasFlag(64)) {
                            Short pressureShortValue = workout.valueAt(SensorType2.PRESSURE, pt.timestamp);
                            if (pressureShortValue != null) {
                                // Converted and rounded the same way as in the histogram path.
                                float pressure = PressureSample.reference.toFloat(pressureShortValue);
                                record.setAbsolutePressure(Math.round(Units.fractionToPercent(pressure)));
                            }
                        }
                        if (hasFlag(128)) {
                            // SDM speed is tried first and bike speed is used only when SDM has no
                            // value at this time; each is converted with its own scale.
                            Short sdmKmPhShort = workout.valueAt(SensorType2.SDM_SPEED, pt.timestamp);
                            Float sdmKmPh = sdmKmPhShort == null ? null : ScalarReading.LOW_RANGE.toFloat(sdmKmPhShort);
                            if (sdmKmPh == null) {
                                Short bikeKmPhShort = workout.valueAt(SensorType2.BIKE_SPEED, pt.timestamp);
                                if (bikeKmPhShort != null) {
                                    sdmKmPh = SpeedSample.RANGE_MS.toFloat(bikeKmPhShort);
                                }
                            }
                            if (sdmKmPh != null && hasFlag(128)) {
                                record.setSpeed(sdmKmPh);
                            }
                        }

                        encode.write(record);
                        previous = pt;
                    }
                    DateTime endDateTime = new DateTime(new Date(segEndTime));
                    // Each segment ends with a STOP timer event at its last point's time.
                    writeTimerEvent(encode, endDateTime, EventType.STOP);
                    lastEndDateTime = endDateTime;
                }
                // Timer event after last segment.
                writeTimerEvent(encode, lastEndDateTime, EventType.STOP_ALL);
                // Session stop event.
                EventMesg sessionStopMesg = new EventMesg();
                sessionStopMesg.setTimestamp(lastEndDateTime);
                sessionStopMesg.setEvent(Event.SESSION);
                sessionStopMesg.setEventType(EventType.STOP_DISABLE_ALL);
                encode.write(sessionStopMesg);
                SessionMesg sessionMesg = new SessionMesg();
                // Unlike the histogram path's session, this session message also carries the
                // SESSION event and the STOP_DISABLE_ALL type.
                sessionMesg.setEvent(Event.SESSION);
                sessionMesg.setEventType(EventType.STOP_DISABLE_ALL);
                sessionMesg.setTimestamp(lastEndDateTime);
                sessionMesg.setStartTime(startDateTime);
                // FIT DateTime timestamps count seconds, so this difference is already in seconds
                // and includes gaps between segments: a last point 30 minutes after the first
                // gives 1800.
                long totalElapsed = lastEndDateTime.getTimestamp() - startDateTime.getTimestamp();
                sessionMesg.setTotalElapsedTime((float) totalElapsed);
                BioData bioData = workout.bio;
                if (bioData != null) {
                    sessionMesg.setTotalCalories(bioData.netCalories);
                }
                // Whole seconds of the summed segment spans; the activity uses the same value.
                Float totalTimerTime = (float) (totalDurationMs / 1000);
                sessionMesg.setTotalTimerTime(totalTimerTime);
                applySportInfo(colorPreset, sessionMesg);
                encode.write(sessionMesg);
                ActivityMesg actMesg = new ActivityMesg();
                actMesg.setTimestamp(lastEndDateTime);
                actMesg.setType(Activity.MANUAL);
                actMesg.setNumSessions(1);
                actMesg.setTotalTimerTime(totalTimerTime);
                encode.write(actMesg);
            }
        }
        } finally {
            // Runs even when a write throws, so the encoder is always closed and the FIT file
            // completed.
            encode.close();
        }
    }

    /**
     * Returns the series value for the given track at the given time, or null when there is none.
     */
    public final Short sampleAt(HistogramData series, int trackIndex, long trackStart, long timestamp) {
        // Uses the offset from trackStart; any negative stored value becomes null.
        short value = series.valueAt(trackIndex, timestamp - trackStart);
        return value < 0 ? null : Short.valueOf(value);
    }
    
    /**
     * True only when every bit of sensorFlag is set: with sensorFlags 20 (4 | 16), hasFlag(4) is
     * true and hasFlag(8) is false.
     */
    public final boolean hasFlag(int sensorFlag) {
        return (sensorFlags & sensorFlag) == sensorFlag;
    }

    /**
     * Looks up sport and sub sport from the preset's numeric codes, or uses GENERIC for both
     * without a preset; every session path calls it just before writing its session.
     */
    public final void applySportInfo(ColorPreset colorPreset, SessionMesg sessionMesg) {
        if (colorPreset != null) {
            Sport sport = Sport.getByValue(colorPreset.sport);
            SubSport subSport = SubSport.getByValue(colorPreset.subSport);
            sessionMesg.setSport(sport);
            sessionMesg.setSubSport(subSport);
        } else {
            sessionMesg.setSport(Sport.GENERIC);
            sessionMesg.setSubSport(SubSport.GENERIC);
        }        
    }

}
