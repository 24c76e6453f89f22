/*
 * Workout record with identity, timing, sync markers, note and rating, plus WorkoutData loaded
 * lazily, with loadState tracking how far it is loaded. It builds a display title and creates
 * nested JSON objects under extraJson on demand. valueAt finds a sensor's raw value at a timestamp
 * by locating the timeline range that holds it and the offset within that range. applyPressure
 * uses that lookup to write an altitude derived from pressure into every point of a track.
 */
package app.data;

import i.v.v;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.ride.muddle.SegmentStats;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Workout {
    public String type = "___";
    public Kind kind = Kind.WORKOUT;
    public enum Kind {
        WORKOUT, GPX, TAF
    }

    public long id;
    public long execDate;
    public long duration;
    public int level;
    public int rating;
    public String note;
    public WorkoutData.Compression compression = WorkoutData.Compression.NONE;
    public WorkoutData data;
    public BioData bio;
    public String extId;
    public long lastUpdated;
    public long lastSynced;
    public boolean deleted;
    public Integer avgHeartRate, maxHeartRate;
    public int[] intervals;

    public JSONObject extraJson;
    public MetaData extraData;
    /**
     * isFullyLoaded, and updateCompression through it, throw unless this is FULL.
     */
    public LoadState loadState = LoadState.NONE;
    public boolean dataChanged;

    public enum LoadState {
        NONE, OVERVIEW, FULL
    }

    public Workout() {}

    public boolean isFullyLoaded() {
        if (loadState != LoadState.FULL)
            throw new IllegalStateException("don't call when data is not fully loaded");
        return data != null && !data.isEmpty();
    }

    public boolean hasExtraData() {
        return bio != null || intervals != null || extraData != null;
    }

    public int durationMinutes() {
        // Truncates milliseconds to whole minutes: 125,000 ms gives 2.
        return (int) (duration / 1_000 / 60);
    }

    public WorkoutData getData() {
        // Creates the container on first access, so the result is never null.
        if (data == null) {
            data = new WorkoutData();
        }
        return data;
    }

    public boolean hasSamples() {
        // Reads the field once so that both checks see the same object.
        WorkoutData data = this.data;
        if (data != null) {
            TrackData rawSamples = data.rawSamples;
            if (rawSamples != null && !rawSamples.isEmpty())
                return true;
        }
        return false;
    }

    public void updateCompression() {
        // Throws unless loadState is FULL; DB_JSON_GZ is chosen only when data exists and is not
        // empty.
        compression = isFullyLoaded() ? WorkoutData.Compression.DB_JSON_GZ : WorkoutData.Compression.NONE;
    }

    public JSONObject getOrCreateJson(String fieldName) throws JSONException {
        // optJSONObject yields null for a missing key or for a value that is not an object, so
        // such a value is replaced by a new empty object.
        JSONObject out = extraJson == null ? null : extraJson.optJSONObject(fieldName);
        if (out == null) {
            if (extraJson == null) {
                extraJson = new JSONObject();
            }
            out = new JSONObject();
            extraJson.put(fieldName, out);
        }
        return out;
    }

    public String title(int maxLength) {
        String title = note == null ? null : note.trim();
        // A note that is null, or that fails v.isNotEmpty after trimming, falls back to the type
        // followed by the whole minutes.
        if (v.isNotEmpty(title)) {
            if (title.length() <= maxLength) {
                return title;
            }
            // Keeps maxLength - 1 characters plus an ellipsis, so a 15-character note with
            // maxLength 10 becomes 9 characters and the ellipsis.
            return title.substring(0, maxLength - 1) + "\u2026";
        }
        else {
            return type + " " + durationMinutes() + " min";
        }
    }

    public boolean applyPressure(TrackData rawTrack) {
        WorkoutData dwo = data;
        // powerSeries is the series valueAt reads for PRESSURE, so without it no point could get a
        // value.
        if (dwo == null || dwo.powerSeries == null)
            return false;

        int count = 0;
        int sampleCount = 0;
        for (Segment segment : rawTrack.segments) {
            sampleCount += segment.points.size();
            for (TrackPoint point : segment.points) {
                // Every point gets an altitude holder here, and the reset loop below relies on
                // that.
                if (point.altitudeData == null) {
                    point.altitudeData = new SegmentStats();
                }
                Short pressureRaw = valueAt(SensorType2.PRESSURE, point.timestamp);
                if (pressureRaw != null) {
                    float pressure = PressureSample.reference.toFloat(pressureRaw);
                    double altitude = TrackData.pressureToAltitude(pressure);
                    // Stores the altitude times 100, rounded.
                    point.altitudeData.cadenceSentinel = (int) Math.round(altitude * 100.0);
                    count++;
                }
            }
        }

        if (count != 0 && sampleCount != 0) {
            // Coverage above 90% keeps the values: 95 of 100 points passes, but 90 of 100 does
            // not.
            float fraction = (float) count / sampleCount;
            if (fraction > 0.9f) {
                return true;
            }
            else {
                for (Segment segment : rawTrack.segments) {
                    for (TrackPoint point : segment.points) {
                        // Every point is overwritten, including those that did get a pressure
                        // value.
                        point.altitudeData.cadenceSentinel = -1_000_000;
                    }
                }
                return false;
            }
        }
        else {
            // With no matching point, nothing is reset, and the points keep whatever their holders
            // held.
            return false;
        }
    }

    /**
     * Returns null when there is no data or series, or the timestamp lies in no timeline range. A
     * negative stored value also returns null. ALTITUDE builds its series on first use. Unlisted
     * types throw. Each sensor is read from the field WorkoutJson keeps it in.
     */
    public Short valueAt(SensorType2 type, long timestamp) {
        WorkoutData dwo = data;
        if (dwo == null || dwo.samples == null)
            return null;

        HistogramData serie;
        switch (type) {
            case HRM:
                serie = dwo.heartRateSeries;
                break;
            case SDM_SPEED:
                serie = dwo.pressureSeries;
                break;
            case CAD:
                serie = dwo.speedSeries;
                break;
            case BIKE_SPEED:
                serie = dwo.temperatureSeries;
                break;
            case PRESSURE:
                serie = dwo.powerSeries;
                break;
            case ENV:
                serie = dwo.cadenceSeries;
                break;
            case ALTITUDE:
                // Built once and cached by WorkoutData; stays null when there is no track or
                // timeline.
                dwo.deriveSeries();
                serie = dwo.derivedSeries;
                break;
            default:
                throw new IllegalArgumentException(type.name());
        }

        if (serie != null) {
            int segment = -1;
            int i = 0;
            // Ranges are searched in order and include both ends, so a timestamp on a shared
            // boundary goes to the earlier range.
            for (TimeRange range : dwo.samples.segments) {
                if (timestamp < range.startTime || timestamp > range.endTime) {
                    i++;
                    continue;
                }
                segment = i;
                break;
            }

            if (segment >= 0) {
                // The offset is relative to the matched range: timestamp 12,000 in a range
                // starting at 10,000 reads offset 2,000 of that segment.
                long offset = timestamp - dwo.samples.segments.get(segment).startTime;
                short raw = serie.valueAt(segment, offset);
                if (raw >= 0) {
                    return raw;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Timestamps are printed as Date objects, and data is shown only as null or not null.
        return new StringBuilder()
                .append("Workout{id=").append(id).append(", extId=").append(extId)
                .append(", lastUpd=").append(new Date(lastUpdated))
                .append(", lastSync=").append(new Date(lastSynced))
                .append(", deleted=").append(deleted)
                .append(", execDate=").append(new Date(execDate))
                .append(", duration=").append(duration)
                .append(", type=").append(type)
                .append(", entryType=").append(kind.name())
                .append(", level=").append(level)
                .append(", dataChanged=").append(dataChanged)
                .append(", loadingState=").append(loadState)
                .append(", note='").append(note)
                .append('\'').append(", data=").append(data == null ? "(null)" : "(not null)")
                .append(", bio=").append(bio).append('}')
                .toString();
    }
}
