/*
 * Robolectric tests that run the Strava and Google Fit sync services on a stored workout and check
 * what they send. The Strava test splits the captured multipart POST into form fields and a
 * gzipped FIT file. The refusal test checks that a 400 answer ends the upload after one call, with
 * a notification carrying the server's status and error. The Google Fit test inspects the session
 * request captured in SessionsClient.insertedRequests. StravaUploader.pollDelaysMs is a shared
 * static array: every test shortens it first and restores it afterwards, and the captured session
 * requests are cleared before every test.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.data.TimeRange;
import app.data.Timeline;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.upload.strava.StravaUploader;

import com.goebl.myworkouts.sync.googlefit.GoogleFitSyncJobIntentService;
import com.goebl.myworkouts.sync.strava.StravaSyncJobIntentService;
import com.google.android.gms.fitness.SessionsClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The rules the uploads rest on: the multipart body, error details, the activity of a session. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WorkoutDao dao = new WorkoutDao(context.getContentResolver());
    /**
     * JUnit builds a new instance for each test, so this clone holds the delays as they were
     * before shortPolls overwrites the static array.
     */
    private final int[] delays = StravaUploader.pollDelaysMs.clone();

    @Before
    public void shortPolls() {
        // Ten milliseconds per poll keeps any status polling after an upload from slowing the
        // tests.
        Arrays.fill(StravaUploader.pollDelaysMs, 10);
        SessionsClient.insertedRequests.clear();
    }

    @After
    public void restorePolls() {
        // The values are copied back into the same static array rather than replacing it, so later
        // tests see the original delays.
        System.arraycopy(delays, 0, StravaUploader.pollDelaysMs, 0, delays.length);
    }

    @Test
    public void stravaUploadIsWellFormedMultipart() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        recorded.note = "A long note. " + "x".repeat(120);
        dao.insert(recorded);
        // The external id is read back from the stored row, because the upload must send the id
        // the DAO holds.
        String extId = dao.findById(recorded.id, false).extId;

        try (UploadJobsTest.StravaServer strava = new UploadJobsTest.StravaServer()) {
            uploadToStrava(recorded.id);
            UploadJobsTest.StravaServer.Call post = strava.calls.get(0);
            // The boundary is captured so that every delimiter can be built from it.
            Matcher type = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(post.contentType);
            assertTrue(type.matches());
            String dash = "--" + type.group(1);

            // RFC 2046: each delimiter starts a line, the last one closes the body
            String body = post.bodyText();
            assertTrue(body.startsWith(dash + "\r\n"));
            // Prepending CRLF lets the first delimiter match the same pattern as the others, and
            // the limit -1 keeps trailing pieces. For example, "--B\r\nA\r\n--B--\r\n" becomes
            // "\r\n--B\r\nA\r\n--B--\r\n", which splits into "", "\r\nA" and "--\r\n". Piece 0 is
            // the empty preamble and the last piece is the closing tail.
            String[] parts = ("\r\n" + body).split(Pattern.quote("\r\n" + dash), -1);
            assertEquals("--\r\n", parts[parts.length - 1]);
            Map<String, String> fields = new HashMap<>();
            String fileName = null;
            byte[] file = null;
            for (int i = 1; i < parts.length - 1; i++) {
                String part = parts[i].substring(2);   // the line break after the delimiter
                // The part's headers end at the first blank line; the data starts four characters
                // later.
                int split = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, split);
                String data = part.substring(split + 4);
                // Group 3 is present only for the file part, which carries a filename.
                Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
                assertTrue(name.find());
                if (name.group(3) != null) {
                    fileName = name.group(3);
                    // ISO-8859-1 turns each char from 0 to 255 back into the byte of the same
                    // value, which gives back the gzip stream.
                    file = data.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    fields.put(name.group(1), data);
                }
            }
            assertEquals("fit.gz", fields.get("data_type"));
            assertEquals(extId, fields.get("external_id"));
            // The note is 13 + 120 = 133 characters long, so the name is cut to 100 while the
            // description keeps all 133.
            assertEquals(recorded.note.substring(0, 100), fields.get("name"));
            assertEquals(recorded.note, fields.get("description"));
            assertTrue(fileName.startsWith("myWorkout-") && fileName.endsWith(".fit.gz"));
            byte[] fit = UploadJobsTest.StravaServer.readAll(new GZIPInputStream(new ByteArrayInputStream(file)));
            // Bytes 8 to 11 of a FIT file header hold the ".FIT" signature.
            assertEquals(".FIT", new String(fit, 8, 4, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void stravaRefusalShowsTheServersError() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        dao.insert(recorded);
        try (UploadJobsTest.StravaServer strava = new UploadJobsTest.StravaServer()) {
            strava.uploadCode = 400;
            strava.uploadAnswer = "{\"status\":\"There was an error processing your activity.\","
                    + "\"error\":\"duplicate of activity 5\"}";
            uploadToStrava(recorded.id);

            // The refusal must stop the job before any status poll, leaving the POST as the only
            // call.
            assertEquals(1, strava.calls.size());   // no polling after a refusal
            assertEquals("Upload to Strava failed: There was an error processing your activity. duplicate of activity 5",
                    UploadJobsTest.text(UploadJobsTest.notifications().get(0)));
        }
    }

    @Test
    public void googleFitSessionTakesTheTypesActivityAndEachSegment() throws Exception {
        Workout interrupted = StorageJobsTest.recordedWorkout();
        // An unknown type must fall back to the "other" activity.
        interrupted.type = "KITE";   // no workout type of that name
        interrupted.data.samples = new Timeline(2);
        // The two ranges have a 10-second gap between them, so the session should carry two
        // activity segments, not one span.
        interrupted.data.samples.append(new TimeRange(1_700_000_000_000L, 1_700_000_020_000L));
        interrupted.data.samples.append(new TimeRange(1_700_000_030_000L, 1_700_000_059_000L));
        dao.insert(interrupted);

        Intent job = new Intent();
        GoogleFitSyncJobIntentService.putUploadExtras(job, interrupted.id);
        Robolectric.buildService(GoogleFitSyncJobIntentService.class).create().get().onHandleWork(job);
        // Running the main looper lets work the service posted there finish before the request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        SessionInsertRequest request = SessionsClient.insertedRequests.get(0);
        assertEquals("other", request.getSession().getActivity());
        assertEquals(1, request.getDataSets().size());   // no calories known
        List<DataPoint> points = request.getDataSets().get(0).getDataPoints();
        assertEquals(2, points.size());
        // The second point must cover exactly the second range.
        assertEquals(1_700_000_030_000L, points.get(1).getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(1_700_000_059_000L, points.get(1).getEndTime(TimeUnit.MILLISECONDS));
        assertEquals("other", points.get(1).getValue(Field.FIELD_ACTIVITY).asActivity());
    }

    private void uploadToStrava(long workoutId) {
        // These extras select the upload job, its token and the workout the service loads.
        Intent upload = new Intent().putExtra("PARAM_JOB_TYPE", "JOB_UPLOAD_WORKOUT")
                .putExtra("PARAM_ACCESS_TOKEN", "token-1").putExtra("PARAM_WORKOUT_ID", workoutId);
        Robolectric.buildService(StravaSyncJobIntentService.class).create().get().onHandleWork(upload);
    }
}
