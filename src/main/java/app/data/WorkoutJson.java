/*
 * Converts workouts between Workout objects and org.json documents, and builds a Workout from the
 * live recording session. Writing starts in workoutToJson, which fills the data object through
 * zoneStatsToJson, trackToJson and segmentsToJson, the overview through overviewToJson and
 * summaryToJson, and the extra object through extraToJson, bioDataToJson and levelsToJson. Reading
 * reverses this path: workoutFromJson or loadWorkoutData call trackDataFromJson, statsFromJson,
 * trackFromJson and fillExtraFromJson. Both sides pair the same seven sensor keys with the same
 * WorkoutData fields, and point or curve sequences are stored as delta-encoded PolylineCodec
 * strings that the readers sum back up. Most methods catch their own exceptions, log them and pass
 * them to the application's error reporter, then return null or a partly filled result instead of
 * throwing.
 */
package app.data;

import app.device.ObjectIds;
import app.export.PolylineCodec;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.export.TrackStats;
import app.export.JsonStats;

import com.goebl.myworkouts.MyWorkoutsApp;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutJson {
    /**
     * Selects which parts a serialization writes. DB_BLOB yields only the version and data object.
     * STATS drops segments, tracks and per-segment curves. SYNC omits id. EXPORT and STATS omit
     * lastSync. PARCEL adds loading flags. On read, OVERVIEW loads only summary data.
     */
    public enum WorkoutFormat {
        DB_BLOB,
        EXPORT,
        SYNC,
        PARCEL, STATS, OVERVIEW;

        WorkoutFormat() {
        }
    }

    /*
    * document format: JSON top-level uses lowercase 'v'
    * top-level:
    *    v 4 (used to be "version")
    *    id
    *    extId
    *    lastUpd
    *    lastSync
    *    type
    *    execDate
    *    hrAvg
    *    duration
    *    note
    *    distanceOverride
    *    inclineOverride
    *    level
    *    deleted : false
    *    entryType : ordinal of the workout kind
    *    !overview object
    *       lowercase keys, summary data
    *       hrm, cad, env, pressure, linearAcc, sdmSpeed, bikeSpeed
    *       v: 4 (DB_BLOB format only)
    *       track: JSONObject as produced by the track statistics
    *       objects:
    *         min, max, avg: int
    *         zones: JSONArray
    *    !data object
    *       lowercase keys, full data details
    *       hrm, cad, env, pressure, linearAcc, sdmSpeed, bikeSpeed
    *       track, trackEnh (delta encoded)
    *       segments ([start, end] pairs)
    *    !extra object
    *       bio, woLevels, meta, externalSync
    * version 3 stores times in seconds, version 4 in milliseconds
     */

    private static final Pattern ID_PATTERN = Pattern.compile("^[a-zA-Z0-9]{24}$");

    /**
     * load up the data of a Workout, using the data from the json-encoded data properties
     */
    public static void loadWorkoutData(Workout wo, String woData, String woOverview, ViewMode loadMode) {
        try {
            // Null or empty strings become empty objects, so a missing blob or overview goes on
            // into trackDataFromJson instead of failing to parse.
            JSONObject json = (woData == null || woData.length() <= 0) ? new JSONObject() : new JSONObject(woData);
            JSONObject jsonOverview = (woOverview == null || woOverview.length() <= 0) ? new JSONObject() : new JSONObject(woOverview);
            // An older "version" key wins over "v", and a document with neither is taken as
            // version 4.
            int v = json.optInt("version", 0);
            if (v == 0) {
                v = json.optInt("v", 4);
            }
            // Rejecting versions up to 2 lands in the catch below, so wo.data keeps whatever it
            // held before the call.
            if (v <= 2) {
                throw new IllegalStateException("json v2 no longer supported");
            }
            wo.data = trackDataFromJson(json, jsonOverview, loadMode);
        } catch (Exception ex) {
            Log.e("acme-Cnv", "addWorkoutData failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
    }

    /**
     * Rebuilds one sensor's HistogramData from its data entry and its overview entry, both taken
     * from the same key, such as "hrm". The overview is required: without it the result is null
     * even when detail data exists, while the detail part is optional.
     */
    public static HistogramData statsFromJson(JSONObject data, JSONObject overview, ViewMode loadMode) {
        boolean noData = data == null || data.length() == 0;
        boolean noOverview = overview == null || overview.length() == 0;
        if (noOverview) {
            return null;
        }
        HistogramData hd = new HistogramData();
        try {
            hd.computed = false;
            // Overview keys map min to startOffset, max to step and avg to span, the reverse of
            // summaryToJson, and each value is cut to a short.
            hd.startOffset = (short) overview.optInt("min", 0);
            hd.computed = false;
            hd.step = (short) overview.optInt("max", 0);
            hd.computed = false;
            hd.span = (short) overview.optInt("avg", 0);
            JSONArray jbounds = overview.optJSONArray("zones");
            // A missing "zones" array gives null bounds. A bad element ends the loop, keeping the
            // earlier entries and leaving later slots at zero.
            int[] bounds = (jbounds == null) ? null
                    : new int[jbounds.length()];
            try {
                for (int i = 0; jbounds != null && i < jbounds.length(); i++) {
                    bounds[i] = jbounds.getInt(i);
                }
            } catch (Exception ex) {
                Log.e("acme-JSU", "toIntArray failed " + ex);
            }
            hd.setBounds(bounds);
            if (!noData) {
                hd.computed = false;
                // Detail keys mirror zoneStatsToJson: slotDuration, frequency and frequencyPseudo.
                // Absent numbers default to zero, and an absent frequency array leaves counts
                // null.
                hd.bucketSize = data.optInt("slotDuration", 0);
                JSONArray j = data.optJSONArray("frequency");
                long[] counts = (j == null) ? null : new long[j.length()];
                try {
                    for (int i = 0; j != null && i < j.length(); i++) {
                        counts[i] = j.getLong(i);
                    }
                } catch (Exception ex) {
                    Log.e("acme-JSU", "toLongArray failed " + ex);
                }
                hd.computed = false;
                hd.counts = counts;
                hd.extra = data.optLong("frequencyPseudo", 0L);
                // Per-segment curves are decoded only for FULL loads, so OVERVIEW loads skip this
                // part.
                if (loadMode == ViewMode.FULL) {
                    // segments
                    JSONArray jbins = data.optJSONArray("segments");
                    if (jbins != null) {
                        int binCount = jbins.length();
                        if (hd.bins == null) {
                            hd.bins = new ArrayList<>(binCount);
                        }
                        hd.binAt(binCount - 1);
                        for (int i = 0; i < jbins.length(); i++) {
                            JSONObject jbin = jbins.getJSONObject(i);
                            hd.computed = false;
                            // Each curve is stored as delta-encoded text, and
                            // parseCumulativeShorts turns it back into absolute values. A missing
                            // key hands it an empty string.
                            hd.binAt(i).mins = parseCumulativeShorts(jbin.optString("minsZ"));
                            hd.computed = false;
                            hd.binAt(i).maxs = parseCumulativeShorts(jbin.optString("maxsZ"));
                            hd.computed = false;
                            hd.binAt(i).avgs = parseCumulativeShorts(jbin.optString("avgsZ"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "cV failed:" + ex, ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        // A histogram with nothing in it is returned as null, so callers treat the sensor as
        // absent.
        return hd.isEmpty() ? null : hd;
    }

    /**
     * Parses the text of an extra object. Null input or unparseable text leaves wo untouched,
     * because fillExtraFromJson returns at once on a null object.
     */
    public static void fillExtraData(Workout wo, String jsonData) {
        if (jsonData == null) {
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData);
        } catch (Exception ex) {
            Log.e("acme-Cnv", "fillExtraData failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        fillExtraFromJson(wo, json);
    }

    /**
     * Overwrites bio, intervals, extraData and extraJson on wo. A part that is absent from the
     * object is set to null rather than left as it was, while a null object leaves wo unchanged.
     */
    public static void fillExtraFromJson(Workout wo, JSONObject json) {
        if (json == null) {
            return;
        }
        {
            // bio info
            BioData bio = null;
            JSONObject jbio = json.optJSONObject("bio");
            if (jbio != null) {
                try {
                    bio = new BioData();
                    bio.version = jbio.optInt("v", 0);
                    // Fractional values are stored as scaled integers, the inverse of
                    // bioDataToJson: an age of 355 reads as 35.5 and a vo2max of 45200 reads as
                    // 45.2. Missing keys give 0.
                    bio.age = jbio.optInt("age", 0) / 10f;
                    bio.weight = jbio.optInt("weight", 0) / 10f;
                    bio.height = jbio.optInt("height", 0) / 10f;
                    bio.vo2max = jbio.optInt("vo2max", 0) / 1000f;
                    bio.basalMetabolic = jbio.optInt("basalMR");
                    bio.restingMetabolic = jbio.optInt("restingMR");
                    bio.netCalories = jbio.optInt("kcalNet");
                    bio.grossCalories = jbio.optInt("kcalGross");
                    bio.afterburn = jbio.optInt("trimpExp");
                    bio.rangeStart = jbio.optInt("hrMin");
                    bio.rangeEnd = jbio.optInt("hrMax");
                } catch (Exception ex) {
                    // A failure discards the whole bio object instead of keeping a partly filled
                    // one.
                    Log.e("acme-Cnv", "fillBioData failed " + ex);
                    MyWorkoutsApp.instance.reportError(ex);
                    bio = null;
                }
            }
            wo.bio = bio;
        }
        {
            // work-out levels
            int[] l = null;
            JSONObject jwl = json.optJSONObject("woLevels");
            if (jwl != null) {
                try {
                    // There are always six slots. A shorter thresholds array leaves trailing zeros
                    // and extra entries are ignored. A missing thresholds key throws, which sets
                    // the levels to null.
                    l = new int[6];
                    JSONArray jl = jwl.getJSONArray("thresholds");
                    for (int i = 0; i < jl.length() && i < 6; i++) {
                        l[i] = jl.getInt(i);
                    }
                } catch (Exception ex) {
                    Log.e("acme-Cnv", "fillLevels failed " + ex);
                    MyWorkoutsApp.instance.reportError(ex);
                    l = null;
                }
            }
            wo.intervals = l;
        }
        {
            // meta info
            MetaData md = null;
            JSONObject jmeta = json.optJSONObject("meta");
            if (jmeta != null) {
                md = new MetaData();
                try {
                    // Absent meta keys read as empty strings, and appVer reads as 0.
                    md.appVersion = jmeta.optInt("appVer", 0);
                    md.flavor = jmeta.optString("flavor");
                    md.deviceId = jmeta.optString("deviceId");
                    md.deviceType = jmeta.optString("deviceType");
                } catch (Exception ex) {
                    // ignore
                }
            }
            wo.extraData = md;
            // externalSync is kept as raw JSON, and extraToJson puts the same object back out.
            wo.extraJson = json.optJSONObject("externalSync");
        }
    }

    /**
     * Builds an unsaved Workout from the recorder's current session, storing woType in extId. A
     * missing session, or one with an empty timeline, gives null.
     */
    public static Workout workoutFromRecording(String woType) {
        SessionSensors session = WorkoutRecorder.instance.session;
        if (session == null || session.timeline.isEmpty()) {
            Log.e("acme-Cnv", "strange " + "rW=" + (session == null ? "null" : ("not-null; seg#=" + session.timeline.size())));
            return null;
        }
        final Workout wo = new Workout();
        // Session fields map onto workout fields as written: heartRateMax to level, deviceName to
        // type, label to note and zoneLimits to intervals.
        wo.level = session.heartRateMax;
        wo.type = session.deviceName;
        wo.note = session.label;
        wo.intervals = session.zoneLimits;
        wo.extraData = MyWorkoutsApp.instance.buildReportData();
        wo.kind = Workout.Kind.WORKOUT;
        wo.extId = woType;
        wo.execDate = session.getStartTime();
        wo.duration = session.timeline.totalDuration();
        {
            Timeline tl = session.timeline;
            // copy
            Timeline direct = new Timeline(tl.segments.size());
            for (TimeRange r : tl) {
                TimeRange r2 = new TimeRange(r.startTime);
                r2.endTime = r.endTime <= 0 ? System.currentTimeMillis() : r.endTime;
                r2.offset = r.offset;
                direct.segments.add(r2);
            }
            wo.getData().samples = direct;
        }
        try {
            // Each sensor summary sits in its own try block, so a module that fails to fill its
            // summary does not stop the others from being copied.
            SampleHistory psm = session.sensorModules.get(SensorType2.HRM);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                // rating takes the HRM span even when the summary turns out empty, while the
                // series itself is stored only when non-empty.
                wo.rating = hd.span;
                if (!hd.isEmpty()) {
                    wo.getData().heartRateSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling HRM failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // cadence
            SampleHistory psm = session.sensorModules.get(SensorType2.CAD);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                if (!hd.isEmpty()) {
                    wo.getData().speedSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling CAD failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // ENV
            SampleHistory psm = session.sensorModules.get(SensorType2.ENV);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                if (!hd.isEmpty()) {
                    wo.getData().cadenceSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling ENV failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // PRESSURE
            SampleHistory psm = session.sensorModules.get(SensorType2.PRESSURE);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                if (!hd.isEmpty()) {
                    wo.getData().powerSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling PRESSURE failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // LINEAR_ACC
            SampleHistory psm = session.sensorModules.get(SensorType2.LINEAR_ACC);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                if (!hd.isEmpty()) {
                    wo.getData().altitudeSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling LINEAR_ACC failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // SDM_SPEED
            SampleHistory psm = session.sensorModules.get(SensorType2.SDM_SPEED);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                if (!hd.isEmpty()) {
                    wo.getData().pressureSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling SDM_SPEED failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // BIKE_SPEED
            SampleHistory psm = session.sensorModules.get(SensorType2.BIKE_SPEED);
            if (psm != null) {
                HistogramData hd = new HistogramData();
                psm.fillSummary(hd);
                if (!hd.isEmpty()) {
                    wo.getData().temperatureSeries = hd;
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling BIKE_SPEED failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        try {
            // track
            if (session.track != null && !session.track.isEmpty()) {
                // The session's track reference is assigned, not copied, so the workout and the
                // session point at the same TrackData.
                wo.getData().rawSamples = session.track;
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "filling GPX failed", ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        {
            final long d = session.getDistance();
            // Only a positive distance is stored. It is converted through Units.percentToFraction,
            // rounded into avgHeartRate, and later written out as distanceOverride.
            if (d > 0) {
                wo.avgHeartRate = (int) Math.round(Units.percentToFraction.convert(d));
            }
        }
        // This check runs after the getData calls above. A workout holding data is flagged as
        // changed with DB_JSON_GZ compression; without data, compression is NONE and nothing is
        // flagged.
        if (wo.data == null || wo.data.isEmpty()) {
            wo.compression = WorkoutData.Compression.NONE;
            wo.dataChanged = false;
        } else {
            wo.compression = WorkoutData.Compression.DB_JSON_GZ;
            wo.dataChanged = true;
        }
        wo.loadState = Workout.LoadState.FULL;
        return wo;
    }

    /**
     * Builds WorkoutData from the document's data object and the separate overview object. A
     * missing data object is treated as empty, so an overview-only document still yields its
     * summaries.
     */
    public static WorkoutData trackDataFromJson(JSONObject json, JSONObject jsonOverview, ViewMode loadMode) {
        WorkoutData wd = null;
        try {
            wd = new WorkoutData();
            JSONObject jd = json.optJSONObject("data");
            if (jd == null) {
                jd = new JSONObject();
            }
            wd.samples = null;
            JSONArray segments = jd.optJSONArray("segments");
            if (segments != null && segments.length() != 0) {
                // Each segment must be an array whose first two entries are start and end. A
                // shorter entry throws, and the whole result becomes null.
                wd.samples = new Timeline(segments.length());
                for (int i = 0; i < segments.length(); i++) {
                    JSONArray segment = segments.getJSONArray(i);
                    wd.samples.append(new TimeRange(segment.getLong(0), segment.getLong(1)));
                }
            }
            // Each series reads the same key from data and overview. The key-to-field pairing must
            // match workoutToJson and overviewToJson, or series would trade places on a round
            // trip.
            wd.heartRateSeries = statsFromJson(jd.optJSONObject("hrm"), jsonOverview.optJSONObject("hrm"), loadMode);
            wd.speedSeries = statsFromJson(jd.optJSONObject("cad"), jsonOverview.optJSONObject("cad"), loadMode);
            wd.cadenceSeries = statsFromJson(jd.optJSONObject("env"), jsonOverview.optJSONObject("env"), loadMode);
            wd.powerSeries = statsFromJson(jd.optJSONObject("pressure"), jsonOverview.optJSONObject("pressure"), loadMode);
            wd.altitudeSeries = statsFromJson(jd.optJSONObject("linearAcc"), jsonOverview.optJSONObject("linearAcc"), loadMode);
            wd.pressureSeries = statsFromJson(jd.optJSONObject("sdmSpeed"), jsonOverview.optJSONObject("sdmSpeed"), loadMode);
            wd.temperatureSeries = statsFromJson(jd.optJSONObject("bikeSpeed"), jsonOverview.optJSONObject("bikeSpeed"), loadMode);
            // Raw and filtered tracks are decoded only for FULL loads and stay null for OVERVIEW.
            if (loadMode == ViewMode.FULL) {
                wd.rawSamples = trackFromJson(jd.optJSONObject("track"));
                wd.filteredSamples = trackFromJson(jd.optJSONObject("trackEnh"));
            }
            JSONObject jts = jsonOverview.optJSONObject("track");
            wd.meta = (jts == null || jts.length() <= 0) ? null : new JsonStats(jts);
        } catch (Exception ex) {
            Log.e("acme-Cnv", "fillWorkoutData3 failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
            // Any failure drops everything parsed so far.
            return null;
        }
        return wd.isEmpty() ? null : wd;
    }

    /**
     * Reads one calorie figure from the text of an extra object without building a Workout. net
     * picks kcalNet, otherwise kcalGross. Null text, a missing bio object, a missing key or a
     * parse failure all give 0.
     */
    public static int getCaloriesFromBio(String wBio, boolean net) {
        int cfed = 0;
        try {
            if (wBio == null) {
                return 0;
            }
            JSONObject json = new JSONObject(wBio);
            JSONObject jbio = json.optJSONObject("bio");
            if (jbio == null) {
                return 0;
            }
            cfed = jbio.optInt(net ? "kcalNet" : "kcalGross");
        } catch (Exception ex) {
            Log.e("acme-Cnv", "getCFED " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return cfed;
    }

    /**
     * The inverse of the bio part of fillExtraFromJson. Fractional values are scaled and rounded
     * to integers, so a weight of 72.46 becomes 725 and reads back as 72.5.
     */
    public static JSONObject bioDataToJson(BioData bio) {
        if (bio == null) {
            return null;
        }
        JSONObject jbio = new JSONObject();
        try {
            jbio.put("v", bio.version);
            jbio.put("age", Math.round(bio.age * 10));
            jbio.put("weight", Math.round(bio.weight * 10));
            jbio.put("height", Math.round(bio.height * 10));
            jbio.put("vo2max", Math.round(bio.vo2max * 1000));
            jbio.put("basalMR", bio.basalMetabolic);
            jbio.put("restingMR", bio.restingMetabolic);
            // Calorie, trimpExp and heart-rate range keys are written only when positive. A
            // missing key reads back as 0, so zero survives the round trip, while a negative value
            // comes back as 0.
            if (bio.netCalories > 0) {
                jbio.put("kcalNet", bio.netCalories);
            }
            if (bio.grossCalories > 0) {
                jbio.put("kcalGross", bio.grossCalories);
            }
            if (bio.afterburn > 0) {
                jbio.put("trimpExp", bio.afterburn);
            }
            if (bio.rangeStart > 0) {
                jbio.put("hrMin", bio.rangeStart);
            }
            if (bio.rangeEnd > 0) {
                jbio.put("hrMax", bio.rangeEnd);
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toBioDataJson failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return jbio;
    }

    /**
     * Gathers bio, levels, meta and externalSync into the extra object, leaving out each part that
     * is null. Returns null when hasExtraData is false, so workoutToJson omits the "extra" key.
     */
    public static JSONObject extraToJson(Workout wo) {
        if (!wo.hasExtraData()) {
            return null;
        }
        JSONObject jobj = new JSONObject();
        try {
            {
                JSONObject jbio = bioDataToJson(wo.bio);
                if (jbio != null) {
                    jobj.put("bio", jbio);
                }
                JSONObject jl = levelsToJson(wo.intervals);
                if (jl != null) {
                    jobj.put("woLevels", jl);
                }
                // meta
                JSONObject jmeta = null;
                MetaData md = wo.extraData;
                if (md != null) {
                    jmeta = new JSONObject();
                    // A failing meta put is swallowed; the meta keys added before it are still
                    // stored under "meta".
                    try {
                        jmeta.put("appVer", md.appVersion);
                        jmeta.put("flavor", md.flavor);
                        jmeta.put("deviceId", md.deviceId);
                        jmeta.put("deviceType", md.deviceType);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                if (jmeta != null) {
                    jobj.put("meta", jmeta);
                }
            }
            if (wo.extraJson != null) {
                jobj.put("externalSync", wo.extraJson);
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toExtraJson failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return jobj;
    }

    /**
     * Writes each TimeRange as a [start, end] pair, the shape trackDataFromJson reads. STATS
     * output and null or empty timelines give null, so the key is left out.
     */
    public static JSONArray segmentsToJson(Timeline segments, WorkoutFormat format) {
        if (segments == null || segments.isEmpty() || format == WorkoutFormat.STATS) {
            return null;
        }
        final JSONArray jsegments = new JSONArray();
        for (TimeRange s : segments) {
            final JSONArray segment = new JSONArray();
            segment.put(s.startTime);
            segment.put(s.endTime);
            jsegments.put(segment);
        }
        return jsegments;
    }

    /**
     * Encodes a track as one object per segment, holding the strings tsZ, latZ, lonZ, altZ and,
     * when needed, accZ. STATS output and empty tracks give null.
     */
    public static JSONObject trackToJson(TrackData track, WorkoutFormat format) {
        if (track == null || track.isEmpty() || format == WorkoutFormat.STATS) {
            return null;
        }
        final JSONObject jtrack = new JSONObject();
        try {
            // coordinates
            final JSONArray jsegments = new JSONArray();
            jtrack.put("segments", jsegments);
            {
                // first point absolute, following points as deltas to their predecessor
                final PolylineCodec ts = new PolylineCodec();
                final PolylineCodec lt = new PolylineCodec();
                final PolylineCodec lo = new PolylineCodec();
                final PolylineCodec al = new PolylineCodec();
                final PolylineCodec ac = new PolylineCodec();
                // Holds the track's monitor while walking its segments, so code that changes the
                // track under the same lock cannot alter it during encoding.
                synchronized (track) {
                    for (final Segment s : track.segments) {
                        final JSONObject jseg = new JSONObject();
                        // Codecs are reset for each segment, so every segment starts with an
                        // absolute point and trackFromJson can decode it on its own.
                        ts.reset();
                        lt.reset();
                        lo.reset();
                        al.reset();
                        ac.reset();
                        TrackPoint p0 = null;
                        for (final TrackPoint p : s.points) {
                            if (p0 == null) {
                                ts.appendBase36(p.timestamp);
                                lt.appendBase36(p.latitudeE6);
                                lo.appendBase36(p.longitudeE6);
                                al.appendBase36(p.defaultAltitude);
                                ac.appendBase36(p.getDistance());
                            } else {
                                // For timestamps 1000, 1500 and 2100 the codec receives 1000, 500
                                // and 600.
                                ts.appendBase36(p.timestamp - p0.timestamp);
                                lt.appendBase36(p.latitudeE6 - p0.latitudeE6);
                                lo.appendBase36(p.longitudeE6 - p0.longitudeE6);
                                al.appendBase36(p.defaultAltitude - p0.defaultAltitude);
                                ac.appendBase36(p.getDistance() - p0.getDistance());
                            }
                            p0 = p;
                        }
                        jseg.put("tsZ", ts.toString());
                        jseg.put("latZ", lt.toString());
                        jseg.put("lonZ", lo.toString());
                        jseg.put("altZ", al.toString());
                        // accZ is left out when the codec reports no non-zero value. trackFromJson
                        // then sets distance to 0 for any index beyond what it decodes.
                        if (ac.hasNonZero) {
                            jseg.put("accZ", ac.toString());
                        }
                        jsegments.put(jseg);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure returns the partly filled object, holding the segments encoded so far.
            Log.w("acme-Cnv", "toJson(track) failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return jtrack;
    }

    /**
     * Serializes the detail side of a HistogramData, the counterpart of the data branch in
     * statsFromJson. Null or empty input gives null, so the sensor key is left out.
     */
    public static JSONObject zoneStatsToJson(HistogramData hd, WorkoutFormat format) {
        if (hd == null || hd.isEmpty()) {
            return null;
        }
        final JSONObject jseries = new JSONObject();
        try {
            JSONArray jfreq;
            // With org.json a null value removes the key, so "frequency" is left out when there
            // are no counters; statsFromJson then reads counts as null.
            jseries.put("slotDuration", hd.bucketSize);
            long[] freqs = hd.counts;
            if (freqs == null) {
                jfreq = null;
            } else {
                jfreq = new JSONArray();
                for (long f : freqs) {
                    jfreq.put(f);
                }
            }
            jseries.put("frequency", jfreq);
            jseries.put("frequencyPseudo", hd.extra);
            // STATS output drops the per-segment curves, keeping only slotDuration, frequency and
            // frequencyPseudo.
            if (format != WorkoutFormat.STATS) {
                JSONArray jbins = new JSONArray();
                jseries.put("segments", jbins);
                final PolylineCodec pc = new PolylineCodec();
                int n = hd.bins == null ? 0 : hd.bins.size();
                for (int si = 0; si < n; si++) {
                    JSONObject jbin = new JSONObject();
                    // Curves are written as deltas and restored by parseCumulativeShorts, which
                    // also cuts each value to 16 bits.
                    jbin.put("minsZ", pc.encodeDeltas(hd.binAt(si).mins));
                    jbin.put("maxsZ", pc.encodeDeltas(hd.binAt(si).maxs));
                    jbin.put("avgsZ", pc.encodeDeltas(hd.binAt(si).avgs));
                    jbins.put(jbin);
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toJson(cv) failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return jseries;
    }

    /**
     * Top-level serializer, in which format decides the parts written. DB_BLOB returns null when
     * there is no data, and a caught exception returns whatever was built up to that point.
     */
    public static JSONObject workoutToJson(Workout wo, WorkoutFormat format) {
        final JSONObject json = new JSONObject();
        try {
            json.put("v", 4);
            {
                JSONObject jdata = new JSONObject();
                // The data object is attached first and filled in place, so formats other than
                // DB_BLOB give an empty workout an empty data object.
                json.put("data", jdata);
                if (wo.data == null || wo.data.isEmpty()) {
                    if (format == WorkoutFormat.DB_BLOB) {
                        return null;
                    }
                } else {
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.heartRateSeries, format);
                        if (jsonArray != null) {
                            jdata.put("hrm", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.speedSeries, format);
                        if (jsonArray != null) {
                            jdata.put("cad", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.cadenceSeries, format);
                        if (jsonArray != null) {
                            jdata.put("env", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.powerSeries, format);
                        if (jsonArray != null) {
                            jdata.put("pressure", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.altitudeSeries, format);
                        if (jsonArray != null) {
                            jdata.put("linearAcc", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.pressureSeries, format);
                        if (jsonArray != null) {
                            jdata.put("sdmSpeed", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = zoneStatsToJson(wo.data.temperatureSeries, format);
                        if (jsonArray != null) {
                            jdata.put("bikeSpeed", jsonArray);
                        }
                    }
                    {
                        JSONObject jsonArray = trackToJson(wo.data.rawSamples, format);
                        if (jsonArray != null) {
                            jdata.put("track", jsonArray);
                        }
                    }
                    {
                        final JSONObject jsonArray;
                        jsonArray = trackToJson(wo.data.filteredSamples, format);
                        if (jsonArray != null) {
                            jdata.put("trackEnh", jsonArray);
                        }
                    }
                    {
                        JSONArray jsonArray = segmentsToJson(wo.data.samples, format);
                        if (jsonArray != null) {
                            jdata.put("segments", jsonArray);
                        }
                    }
                }
            }
            // The DB_BLOB form stops at version and data. Overview and extra are not part of it,
            // and loadWorkoutData takes the overview as a separate string.
            if (format == WorkoutFormat.DB_BLOB) {
                return json; // exit here
            }
            // general data
            if (format != WorkoutFormat.SYNC) {
                // SYNC output carries no local id, and EXPORT and STATS leave out lastSync.
                json.put("id", wo.id);
            }
            json.put("extId", wo.extId);
            json.put("lastUpd", wo.lastUpdated);
            if (format != WorkoutFormat.EXPORT && format != WorkoutFormat.STATS) {
                json.put("lastSync", wo.lastSynced);
            }
            if (wo.deleted) {
                // deleted is written only when true, and workoutFromJson defaults it to false.
                json.put("deleted", true);
            }
            json.put("type", wo.type);
            // The kind is written as its ordinal. workoutFromJson maps 1 to GPX, 2 to TAF and any
            // other value to WORKOUT, so the enum order has to agree with that mapping.
            json.put("entryType", wo.kind.ordinal());
            json.put("level", wo.level);
            json.put("execDate", wo.execDate);
            json.put("duration", wo.duration);
            // Null overrides are left out, and workoutFromJson maps a missing key back to null.
            if (wo.avgHeartRate != null) {
                json.put("distanceOverride", wo.avgHeartRate.intValue());
            }
            if (wo.maxHeartRate != null) {
                json.put("inclineOverride", wo.maxHeartRate.intValue());
            }
            json.put("hrAvg", wo.rating);
            json.put("note", wo.note);
            {
                JSONObject jovr = overviewToJson(wo, format);
                if (jovr != null) {
                    json.put("overview", jovr);
                }
            }
            {
                JSONObject jextra = extraToJson(wo);
                if (jextra != null) {
                    json.put("extra", jextra);
                }
            }
            if (format == WorkoutFormat.PARCEL) {
                // Parcel-only markers carry the load state and change flag, and workoutFromJson
                // restores them when _parcel is true.
                json.put("_parcel", true);
                json.put("_loadingState", wo.loadState.name());
                json.put("_changed", wo.dataChanged);
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toJson(wo) failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return json;
    }

    public static String workoutToJsonString(Workout wo, WorkoutFormat format) {
        JSONObject json = workoutToJson(wo, format);
        // A null from workoutToJson, which happens for DB_BLOB without data, passes through as
        // null.
        return json == null ? null : json.toString();
    }

    /**
     * Writes at most six thresholds, matching the six slots fillExtraFromJson reads back. A
     * shorter array gives a shorter list, which reads back with trailing zeros.
     */
    public static JSONObject levelsToJson(int[] zoneThresholds) {
        if (zoneThresholds == null) {
            return null;
        }
        JSONObject jwl = new JSONObject();
        try {
            JSONArray jl = new JSONArray();
            for (int i = 0; i < 6 && i < zoneThresholds.length; i++) {
                jl.put(zoneThresholds[i]);
            }
            jwl.put("thresholds", jl);
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toLevelsJson failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return jwl;
    }

    /**
     * Writes the overview side of a HistogramData: span as avg, startOffset as min, step as max
     * and bounds as zones, the keys statsFromJson reads back. Null or empty input gives null.
     */
    public static JSONObject summaryToJson(HistogramData hd) {
        if (hd == null || hd.isEmpty()) {
            return null;
        }
        JSONObject j = new JSONObject();
        try {
            j.put("avg", hd.span);
            j.put("min", hd.startOffset);
            j.put("max", hd.step);
            int[] bounds = hd.bounds;
            JSONArray p = (bounds == null) ? null : new JSONArray();
            if (p != null) {
                for (int b : bounds) {
                    p.put(b);
                }
            }
            // Putting null removes the key in org.json, so statsFromJson reads bounds as null
            // again.
            j.put("zones", p);
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toOverviewJson(cv) failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return j;
    }

    /**
     * Builds the overview object: one summary per non-empty sensor series, plus the track
     * statistics. Only DB_BLOB adds its own v and returns null without data; other formats return
     * an object, which is empty when there is no data.
     */
    public static JSONObject overviewToJson(Workout wo, WorkoutFormat format) {
        final JSONObject json = new JSONObject();
        try {
            if (format == WorkoutFormat.DB_BLOB) {
                json.put("v", 4);
            }
            if (wo.data == null || wo.data.isEmpty()) {
                if (format == WorkoutFormat.DB_BLOB) {
                    return null;
                }
            } else {
                {
                    JSONObject jsonArray = summaryToJson(wo.data.heartRateSeries);
                    if (jsonArray != null) {
                        json.put("hrm", jsonArray);
                    }
                }
                {
                    JSONObject jsonArray = summaryToJson(wo.data.speedSeries);
                    if (jsonArray != null) {
                        json.put("cad", jsonArray);
                    }
                }
                {
                    JSONObject jsonArray = summaryToJson(wo.data.cadenceSeries);
                    if (jsonArray != null) {
                        json.put("env", jsonArray);
                    }
                }
                {
                    JSONObject jsonArray = summaryToJson(wo.data.powerSeries);
                    if (jsonArray != null) {
                        json.put("pressure", jsonArray);
                    }
                }
                {
                    JSONObject jsonArray = summaryToJson(wo.data.altitudeSeries);
                    if (jsonArray != null) {
                        json.put("linearAcc", jsonArray);
                    }
                }
                {
                    JSONObject jsonArray = summaryToJson(wo.data.pressureSeries);
                    if (jsonArray != null) {
                        json.put("sdmSpeed", jsonArray);
                    }
                }
                {
                    JSONObject jsonArray = summaryToJson(wo.data.temperatureSeries);
                    if (jsonArray != null) {
                        json.put("bikeSpeed", jsonArray);
                    }
                }
                // track summary
                JSONObject jmeta = null;
                TrackStats jts = wo.data.meta;
                if (jts != null) {
                    // A failing TrackStats.toJson is caught here, so the sensor summaries already
                    // added are kept.
                    try {
                        jmeta = jts.toJson();
                    } catch (Exception ex) {
                        Log.w("acme-Cnv", "toOverviewJson(trackStatistics) failed " + ex);
                        MyWorkoutsApp.instance.reportError(ex);
                    }
                }
                if (jmeta != null) {
                    json.put("track", jmeta);
                }
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "toOverviewJson(wo) failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return json;
    }

    /**
     * Decodes the layout written by trackToJson, summing deltas back into absolute points. latZ
     * and lonZ are required, and any failure drops the whole track to null.
     */
    public static TrackData trackFromJson(JSONObject jtrack) {
        if (jtrack == null || jtrack.length() == 0) {
            return null;
        }
        try {
            final TrackData track = new TrackData();
            final JSONArray csegs = jtrack.getJSONArray("segments");
            for (int segIndex = 0; segIndex < csegs.length(); segIndex++) {
                final JSONObject jseg = csegs.getJSONObject(segIndex);
                final int[] lt = PolylineCodec.decodeToInts(jseg.getString("latZ"));
                final int[] lo = PolylineCodec.decodeToInts(jseg.getString("lonZ"));
                // decode yields boxed Long values, which are unboxed into an array for indexed
                // access below.
                final ArrayList<Long> ts = (ArrayList<Long>) PolylineCodec.decode(jseg.optString("tsZ"), 0);
                final long[] tsarr = new long[ts.size()];
                {
                    int i = 0;
                    for (long t : ts) {
                        tsarr[i++] = t;
                    }
                }
                final int[] al = PolylineCodec.decodeToInts(jseg.optString("altZ"));
                final int[] ac = PolylineCodec.decodeToInts(jseg.optString("accZ"));
                // The latitude array sets the point count. A shorter longitude array throws, and
                // the whole track is lost.
                Segment cseg = new Segment(lt.length);
                {
                    // accumulate
                    TrackPoint tp0 = null;
                    for (int i0 = 0; i0 < lt.length; i0++) {
                        long time;
                        int latitudeE6;
                        int longitudeE6;
                        int alt;
                        int dist;
                        if (tp0 == null) {
                            latitudeE6 = lt[i0];
                            longitudeE6 = lo[i0];
                            // Optional streams shorter than the latitude array give 0 at the
                            // missing indexes. A missing timestamp sets time to 0 rather than
                            // carrying on from the previous point.
                            time = i0 < tsarr.length ? tsarr[i0] : 0;
                            alt = i0 < al.length ? al[i0] : 0;
                            dist = i0 < ac.length ? ac[i0] : 0;
                        } else {
                            time = i0 < tsarr.length ? tp0.timestamp + tsarr[i0] : 0;
                            // For example, latZ decoding to 52000000, 10 and -5 gives latitudes
                            // 52000000, 52000010 and 52000005.
                            latitudeE6 = tp0.latitudeE6 + lt[i0];
                            longitudeE6 = tp0.longitudeE6 + lo[i0];
                            alt = i0 < al.length ? tp0.defaultAltitude + al[i0] : 0;
                            dist = i0 < ac.length ? tp0.getDistance() + ac[i0] : 0;
                        }
                        final TrackPoint pt = new TrackPoint(time, latitudeE6, longitudeE6, alt);
                        // distance is set separately, because the constructor takes only time,
                        // position and altitude.
                        pt.distance = dist;
                        tp0 = pt;
                        cseg.points.add(tp0);
                    }
                }
                track.segments.add(cseg);
            }
            return track;
        } catch (Exception ex) {
            Log.w("acme-Cnv", "trackFromJson failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return null;
    }

    public static TrackStats trackStatsFromJson(JSONObject stats) {
        // Null or empty stats give null, the same rule trackDataFromJson applies to the overview's
        // track entry.
        return (stats == null || stats.length() <= 0) ? null : new JsonStats(stats);
    }

    /**
     * decodes delta-encoded values and sums them up to absolute values
     */
    public static short[] parseCumulativeShorts(String s) {
        // Each decoded value is first cut to 16 bits, then a running sum is taken in short
        // arithmetic, so totals beyond the short range wrap. For example, decoded 120, 5 and -3
        // become 120, 125 and 122.
        final ArrayList<Long> longs = (ArrayList<Long>) PolylineCodec.decode(s, 0);
        final short[] shorts = new short[longs.size()];
        int i = 0;
        for (long l : longs) {
            shorts[i++] = (short) l;
        }
        for (i = 1; i < shorts.length; i++) {
            shorts[i] = (short) (shorts[i] + shorts[i - 1]);
        }
        return shorts;
    }

    /**
     * deserialize a workout from its JSON form
     */
    public static Workout workoutFromJson(JSONObject json, WorkoutFormat format) {
        // Never returns null. After a failure, the fields set before it keep their values and the
        // rest keep their defaults.
        final Workout wo = new Workout();
        try {
            int v = json.optInt("version", 0);
            if (v == 0) {
                v = json.optInt("v", 4);
            }
            wo.id = json.optInt("id", 0);
            final String extId = json.optString("extId");
            // extId is kept only when ObjectIds.isValidId accepts it, except in parcels, which
            // carry it through as is.
            if (ObjectIds.isValidId(extId) || format == WorkoutFormat.PARCEL) {
                wo.extId = extId;
            }
            {
                long lastUpdated;
                if (v <= 2) {
                    // v1 and v2
                    lastUpdated = json.optLong("lastUpdate", 0);
                    wo.lastSynced = json.optLong("lastSync", 0);
                    wo.execDate = json.getLong("execDate");
                } else {
                    if (v == 3) {
                        // deal with time in seconds rather than milliseconds
                        lastUpdated = 1000 * json.optLong("lastUpd", 0);
                        wo.lastSynced = 1000 * json.optLong("lastSync", 0);
                        wo.execDate = 1000 * json.getLong("execDate");
                    } else {
                        lastUpdated = json.optLong("lastUpd", 0);
                        wo.lastSynced = json.optLong("lastSync", 0);
                        wo.execDate = json.getLong("execDate");
                    }
                }
                // A missing or zero last-update time falls back to the execution date.
                wo.lastUpdated = lastUpdated > 0 ? lastUpdated : wo.execDate;
            }
            wo.deleted = json.optBoolean("deleted", false);
            wo.type = json.optString("type", "___");
            // backwards compat: infer entryType from type
            int woKindIndex = json.optInt("entryType", -1);
            if (woKindIndex == -1) {
                if ("TAF".equals(wo.type)) {
                    wo.kind = Workout.Kind.TAF;
                } else if ("GPX".equals(wo.type)) {
                    wo.kind = Workout.Kind.GPX;
                } else {
                    wo.kind = Workout.Kind.WORKOUT;
                }
            } else {
                switch (woKindIndex) {
                    case 1:
                        wo.kind = Workout.Kind.GPX;
                        break;
                    case 2:
                        wo.kind = Workout.Kind.TAF;
                        break;
                    default:
                        wo.kind = Workout.Kind.WORKOUT;
                        break;
                }
            }
            // Defaults for absent keys are level 2, duration 0, hrAvg 0 and an empty note.
            wo.level = json.optInt("level", 2);
            wo.duration = json.optLong("duration", 0);
            wo.rating = json.optInt("hrAvg", 0); // avg HR
            wo.note = json.optString("note", "");
            {
                // -999999 marks a missing value
                final int d = json.optInt("distanceOverride", -999999);
                // The overrides land in avgHeartRate and maxHeartRate, the same fields
                // workoutToJson writes them from.
                wo.avgHeartRate = d == -999999 ? null : d;
                final int i = json.optInt("inclineOverride", -999999);
                wo.maxHeartRate = i == -999999 ? null : i;
            }
            fillExtraFromJson(wo, json.optJSONObject("extra"));
            // Extra data is filled before this check, so a v2 document still gets bio, levels and
            // meta but no data.
            if (v <= 2) {
                throw new IllegalStateException("json v2 no longer supported");
            }
            // Only the OVERVIEW format skips tracks and per-segment curves; every other format
            // loads in full.
            wo.data = trackDataFromJson(json, json.optJSONObject("overview"), format==WorkoutFormat.OVERVIEW? ViewMode.OVERVIEW:ViewMode.FULL);
            // Parcel flags take precedence over the format. Otherwise a SYNC document counts as
            // fully loaded, and other formats keep the Workout's default load state.
            if (json.optBoolean("_parcel", false)) {
                wo.dataChanged = json.getBoolean("_changed");
                wo.loadState = Workout.LoadState.valueOf(json.getString("_loadingState"));
            } else if (format == WorkoutFormat.SYNC) {
                wo.loadState = Workout.LoadState.FULL;
            }
        } catch (Exception ex) {
            Log.e("acme-Cnv", "workoutFromJson failed " + ex);
            MyWorkoutsApp.instance.reportError(ex);
        }
        return wo;
    }
}
