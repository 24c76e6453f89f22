/*
 * Round-trips workouts through the GPX, FIT and tab-separated text writers, then reads the results
 * back with the app's GPX parser, the FIT SDK decoder and the FIT-to-CSV converter; one more test
 * runs the import job on a file that is not gzip. Recorded samples come from
 * StorageJobsTest.recordedWorkout. Every writer puts its output under a few fixed names in the
 * application's cache folder, so a later write replaces an earlier one. parseGpx has to place the
 * pull parser on the root tag before readGpx runs, and decode gathers record, session and activity
 * messages into caller-supplied lists through one broadcaster.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;

import androidx.core.app.NotificationCompat;

import app.data.ColorPreset;
import app.data.HistogramData;
import app.data.Workout;
import app.export.GpxExporter;
import app.export.GpxParser;
import app.export.TextExporter;
import app.export.TrackPoint;
import app.fit.export.FitExporter;
import app.fit.export.FitToCsvConverter;
import app.provider.WorkoutProvider.Workouts;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.Sport;
import com.goebl.myworkouts.service.ImportWorkoutsIntentService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The writers and readers the export and import jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportRulesTest {

    /**
     * Robolectric's application context, whose cache folder holds every file these tests write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gpxExportReadsBackThroughParser() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        recorded.note = "evening run";
        File gpx = new File(context.getCacheDir(), "run.gpx");
        // The exporter's constructor arguments are passed as they stand; the test relies only on
        // the file it writes.
        new GpxExporter("2.4.45", 4095, false).exportFile(recorded, gpx);

        Workout read = parseGpx(new FileInputStream(gpx));
        // Each written point of the first segment is compared by equality with the point parsed
        // back at the same index.
        List<TrackPoint> written = recorded.data.rawSamples.segments.get(0).points;
        List<TrackPoint> points = read.data.rawSamples.segments.get(0).points;
        assertEquals(60, points.size());
        for (int i = 0; i < 60; i++) {
            assertEquals(written.get(i), points.get(i));   // time, lat, lon and altitude
        }
        // Only the ending of the parsed note is checked, so the parser may put text before the
        // original note as long as a space separates them.
        assertTrue(read.note.endsWith(" evening run"));
    }

    @Test
    public void gpxRouteWithoutTimes() throws Exception {
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><name>Lake loop</name>"
                + "<time>2020-05-01T12:00:00+02:00</time></metadata>"
                + "<rte><name>other name</name><rtept lat=\"47.1\" lon=\"8.5\"><ele>410.5</ele></rtept>"
                + "<rtept lat=\"47.2\" lon=\"8.6\"/><rtept lat=\"47.3\" lon=\"8.7\"><desc>x</desc></rtept></rte></gpx>";
        Workout read = parseGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));

        // The metadata time 12:00+02:00 becomes 10:00 UTC, so execDate comes from the metadata and
        // not from any point.
        assertEquals(1_588_327_200_000L, read.execDate);   // 10:00 UTC
        List<TrackPoint> points = read.data.rawSamples.segments.get(0).points;
        // points without a time follow each other 5 s apart from the start
        assertEquals(read.execDate, points.get(0).timestamp);
        // Three timeless points at 0, 5 and 10 s give the third one execDate + 10 000 ms and a
        // duration of 10 000 ms.
        assertEquals(read.execDate + 10_000, points.get(2).timestamp);
        assertEquals(10_000, read.duration);
        // An ele of 410.5 reads back as 41 050, which is the altitude in hundredths; the second
        // point has no ele and so carries no altitude.
        assertEquals(41_050, points.get(0).getAltitude());
        assertFalse(points.get(1).hasAltitude());
        // The note takes the metadata name, and the route's own name, "other name", is ignored.
        assertEquals("Lake loop", read.note);
        assertEquals("GPX", read.type);
        assertEquals(Workout.Kind.GPX, read.kind);
    }

    @Test
    public void gpxDurationFromPointTimes() throws Exception {
        // a 600 s ride in two segments; the third point is older than the one before it
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><time>2024-05-01T07:00:00Z</time></metadata><trk>"
                + "<trkseg><trkpt lat=\"47.0\" lon=\"8.0\"><time>2024-05-01T07:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.01\" lon=\"8.0\"><time>2024-05-01T07:04:30Z</time></trkpt>"
                + "<trkpt lat=\"47.02\" lon=\"8.0\"><time>2024-05-01T07:02:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"47.03\" lon=\"8.0\"><time>2024-05-01T07:10:00Z</time></trkpt></trkseg></trk></gpx>";
        Workout read = parseGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));

        // The duration runs from the first point (07:00) to the last point of the second segment
        // (07:10), so it is 600 s even though a point earlier in the track goes back in time.
        assertEquals(600_000, read.duration);
        // The 07:02 point is older than the 07:04:30 point before it, so it is placed 5 s after
        // that point: 270 s + 5 s = 275 000 ms after execDate.
        assertEquals(read.execDate + 275_000, read.data.rawSamples.segments.get(0).points.get(2).timestamp);
    }

    @Test
    public void fitFileReadableByDecoder() throws Exception {
        File fit = writeFit(StorageJobsTest.recordedWorkout());
        // The FIT SDK's own integrity check, which includes the file CRC, runs before any message
        // is decoded.
        assertTrue(new Decode().checkFileIntegrity(new FileInputStream(fit)));

        List<RecordMesg> records = new ArrayList<>();
        List<SessionMesg> sessions = new ArrayList<>();
        decode(fit, records, sessions, new ArrayList<>());
        assertEquals(60, records.size());
        RecordMesg first = records.get(0);
        // FIT stores positions in semicircles, and multiplying by 180 / 2^31 turns them back into
        // degrees.
        assertEquals(48.0, first.getPositionLat() * 180.0 / 2147483648.0, 1e-5);
        assertEquals(500f, first.getAltitude(), 0.01f);
        assertEquals(1_700_000_000_000L, first.getTimestamp().getDate().getTime());
        // For 60 records there are 59 steps, so the last distance is expected near 59 × 5.56 m,
        // give or take 10 m.
        assertEquals(59 * 5.56, records.get(59).getDistance(), 10);
        // The sport comes from the ColorPreset that writeFit passes in, not from the workout.
        assertEquals(Sport.RUNNING, sessions.get(0).getSport());
        assertEquals(59f, sessions.get(0).getTotalTimerTime(), 0.01f);
    }

    @Test
    public void fitAsCsvTable() throws Exception {
        File fit = writeFit(StorageJobsTest.recordedWorkout());
        File csv = new File(context.getCacheDir(), "run.csv");
        new FitToCsvConverter().convertToCsv(fit, csv);

        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.get(0).startsWith("Type,Local Number,Message,"));
        long records = lines.stream().filter(l -> l.startsWith("Data,") && l.contains(",record,")).count();
        assertEquals(60, records);
    }

    @Test
    public void fitOfWorkoutWithoutData() throws Exception {
        Workout logged = new Workout();
        logged.execDate = 1_700_000_000_000L;
        logged.duration = 90_500;
        logged.loadState = Workout.LoadState.FULL;
        File fit = writeFit(logged);

        List<RecordMesg> records = new ArrayList<>();
        List<SessionMesg> sessions = new ArrayList<>();
        List<ActivityMesg> activities = new ArrayList<>();
        decode(fit, records, sessions, activities);
        assertEquals(0, records.size());
        // The session's timer time keeps the half second of the 90 500 ms duration.
        assertEquals(90.5f, sessions.get(0).getTotalTimerTime(), 0.01f);
        // The session end timestamp is execDate plus whole seconds only: 90.5 s is cut to 90 s,
        // which gives 1 700 000 090 000.
        assertEquals(1_700_000_090_000L, sessions.get(0).getTimestamp().getDate().getTime());  // whole seconds
        // A workout with no samples is written as a manual activity, and it has no record
        // messages.
        assertEquals(Activity.MANUAL, activities.get(0).getType());
    }

    @Test
    public void cadenceInFitCsvAndGpx() throws Exception {
        Workout w = StorageJobsTest.recordedWorkout();
        HistogramData cadence = new HistogramData();
        cadence.bucketSize = 1000;
        // One bin with 60 averages of 85 and 1000 ms buckets covers every sample of the recorded
        // track.
        cadence.binAt(0).avgs = new short[60];
        Arrays.fill(cadence.binAt(0).avgs, (short) 85);
        w.data.speedSeries = cadence;   // where WorkoutJson keeps the cadence ("cad")

        List<RecordMesg> records = new ArrayList<>();
        decode(writeFit(w), records, new ArrayList<>(), new ArrayList<>());
        assertEquals(Short.valueOf((short) 85), records.get(10).getCadence());
        File csv = new File(context.getCacheDir(), "run.csv");
        new TextExporter().export(w, null, csv, false);
        // Splitting with a limit of -1 keeps trailing empty fields, so the empty SPEED_SENSOR
        // column still exists as row[4].
        String[] row = Files.readAllLines(csv.toPath()).get(11).split("\t", -1);
        assertEquals("85", row[3]);   // CADENCE
        assertEquals("", row[4]);     // SPEED_SENSOR
        File gpx = new File(context.getCacheDir(), "run.gpx");
        new GpxExporter("2.4.45", 4095, false).exportFile(w, gpx);
        assertTrue(new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8).contains("<gpxtpx:cad>85</gpxtpx:cad>"));

        // without a track the FIT records are read from the series themselves
        w.data.rawSamples = null;
        records.clear();
        decode(writeFit(w), records, new ArrayList<>(), new ArrayList<>());
        assertEquals(Short.valueOf((short) 85), records.get(10).getCadence());
        // Without the track, no speed is written into the records and only the cadence series
        // fills them.
        assertNull(records.get(10).getSpeed());
    }

    @Test
    public void importOfBrokenBackup() throws Exception {
        File broken = new File(context.getCacheDir(), "broken.wz");
        Files.write(broken.toPath(), "[{\"type\":\"RUN\"}]".getBytes(StandardCharsets.UTF_8));  // not gzip

        Intent job = new Intent().setData(Uri.fromFile(broken)).putExtra("estimatedCount", 1);
        // onHandleWork is called directly, so the import runs on the test thread and has finished
        // before the next line.
        Robolectric.buildService(ImportWorkoutsIntentService.class).create().get().onHandleWork(job);
        // Idling the main looper lets any work the service posted there run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result notification is fetched by the id the service posts it under.
        Notification result = shadowOf(manager).getNotification(710);
        assertEquals("No workout was imported", result.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // The import must roll back to an empty table and must not leave a partial row.
        try (Cursor c = context.getContentResolver().query(Workouts.contentUri, Workouts.projection, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Reads GPX in the way the app's parser expects: the parser is injected, namespace processing
     * is off so prefixed names such as gpxtpx:cad arrive as written, a null encoding lets the
     * parser detect it, and nextTag moves onto the root gpx element, where readGpx has to start.
     */
    private static Workout parseGpx(InputStream in) throws Exception {
        GpxParser gpxParser = new GpxParser();
        gpxParser.parser = Xml.newPullParser();
        gpxParser.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        gpxParser.parser.setInput(in, null);
        gpxParser.parser.nextTag();
        return gpxParser.readGpx();
    }

    /**
     * Writes the workout as FIT using a running preset, always to run.fit in the cache folder, so
     * each call overwrites the previous file.
     */
    private File writeFit(Workout workout) {
        ColorPreset running = new ColorPreset();
        running.name = "Running";
        running.sport = Sport.RUNNING.getValue();
        File fit = new File(context.getCacheDir(), "run.fit");
        new FitExporter(2445, 4095, false).writeFit(workout, running, fit);
        return fit;
    }

    /**
     * Decodes a whole FIT file and appends each record, session and activity message to the
     * matching list; the broadcaster serves as both the message and the definition listener, and
     * the test fails if the decoder reports a failed read.
     */
    private static void decode(File fit, List<RecordMesg> records, List<SessionMesg> sessions,
                               List<ActivityMesg> activities) throws Exception {
        MesgBroadcaster broadcaster = new MesgBroadcaster();
        broadcaster.addListener((RecordMesgListener) records::add);
        broadcaster.addListener((SessionMesgListener) sessions::add);
        broadcaster.addListener((ActivityMesgListener) activities::add);
        try (InputStream in = new FileInputStream(fit)) {
            assertTrue(new Decode().read(in, broadcaster, broadcaster));
        }
    }
}
