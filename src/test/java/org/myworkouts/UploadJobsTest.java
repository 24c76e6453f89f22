package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.SwitchPreference;

import app.data.BioData;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.settings.Sync3rdPartyFragment;
import app.upload.strava.StravaUploader;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.preferences.Sync3rdPartyActivity;
import com.goebl.myworkouts.sync.googlefit.GoogleFitOAuthActivity;
import com.goebl.myworkouts.sync.googlefit.GoogleFitSyncJobIntentService;
import com.goebl.myworkouts.sync.strava.StravaSyncJobIntentService;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.fitness.SessionsClient;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Upload a workout to Google Fit and Strava: the screen, the authorization and the jobs. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WorkoutDao dao = new WorkoutDao(context.getContentResolver());

    @Before
    public void forgetInsertedSessions() {
        SessionsClient.insertedRequests.clear();
    }

    @Test
    public void uploadScreenGoogleFitSwitch() {
        Workout recorded = StorageJobsTest.recordedWorkout();
        recorded.note = "Evening run";
        dao.insert(recorded);

        Intent open = new Intent(context, Sync3rdPartyActivity.class).putExtra("PARAM_WORKOUT_ID", recorded.id);
        Sync3rdPartyActivity screen = Robolectric.buildActivity(Sync3rdPartyActivity.class, open).setup().get();
        Sync3rdPartyFragment fragment =
                (Sync3rdPartyFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        assertTrue(fragment.findPreference("uploadAbout").getSummary().toString().startsWith("Upload \"Evening run\""));
        assertFalse(fragment.findPreference("sync3rdStrava").isVisible());

        // not authorized yet: switching Google Fit on asks for the access
        SwitchPreference fit = fragment.findPreference("sync3rdGoogleFit");
        fit.performClick();
        ShadowActivity.IntentForResult auth = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GoogleFitOAuthActivity.class.getName(), auth.intent.getComponent().getClassName());

        // the access is refused: the switch goes off again
        shadowOf(screen).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertFalse(fit.isChecked());
        assertFalse(MyWorkoutsApp.instance.getAppPreferences().getBoolean("sync3rdGoogleFit", true));
    }

    @Test
    public void googleFitAuthorization() {
        GoogleFitOAuthActivity screen = Robolectric.buildActivity(GoogleFitOAuthActivity.class).setup().get();
        screen.findViewById(R.id.btn_authorize).performClick();

        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(171, signIn.requestCode);

        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertEquals("AUTH_STATE_ENABLED",
                MyWorkoutsApp.instance.getPreferences().getString("authStateGoogleFit", null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void uploadWorkoutToGoogleFit() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        recorded.bio = new BioData();
        recorded.bio.netCalories = 321;
        dao.insert(recorded);

        // the job the upload screen enqueues
        Intent job = new Intent();
        GoogleFitSyncJobIntentService.putUploadExtras(job, recorded.id);
        Robolectric.buildService(GoogleFitSyncJobIntentService.class).create().get().onHandleWork(job);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, SessionsClient.insertedRequests.size());
        SessionInsertRequest request = SessionsClient.insertedRequests.get(0);
        Session session = request.getSession();
        assertEquals(1_700_000_000_000L, session.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(1_700_000_059_000L, session.getEndTime(TimeUnit.MILLISECONDS));
        assertEquals("running", session.getActivity());
        assertEquals(321f, request.getDataSets().get(1).getDataPoints().get(0)
                .getValue(Field.FIELD_CALORIES).asFloat(), 0f);

        // success: the upload is noted with the workout, and no notification shows
        assertTrue(dao.findById(recorded.id, false).extraJson.getJSONObject("googlefit").has("created"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void uploadToStravaAndDeauthorize() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        recorded.extraData = MyWorkoutsApp.instance.buildReportData();   // as a recording has
        dao.insert(recorded);
        int[] delays = StravaUploader.pollDelaysMs.clone();
        Arrays.fill(StravaUploader.pollDelaysMs, 10);
        try (StravaServer strava = new StravaServer()) {
            Intent upload = new Intent().putExtra("PARAM_JOB_TYPE", "JOB_UPLOAD_WORKOUT")
                    .putExtra("PARAM_ACCESS_TOKEN", "token-1").putExtra("PARAM_WORKOUT_ID", recorded.id);
            Robolectric.buildService(StravaSyncJobIntentService.class).create().get().onHandleWork(upload);

            StravaServer.Call post = strava.calls.get(0);
            assertEquals("POST /api/v3/uploads Bearer token-1", post.line);
            assertTrue(post.bodyText().contains("filename=\"myWorkout-"));
            assertTrue(post.bodyText().contains("\u001f\u008b\u0008"));   // the gzip header
            assertEquals("GET /api/v3/uploads/42 Bearer token-1", strava.calls.get(1).line);

            Notification uploaded = notifications().get(0);
            assertEquals("Workout uploaded to Strava", text(uploaded));
            assertEquals("https://www.strava.com/activities/99",
                    shadowOf(uploaded.contentIntent).getSavedIntent().getDataString());
            assertEquals(99, dao.findById(recorded.id, false).extraJson.getJSONObject("strava").getLong("activity_id"));

            MyWorkoutsApp.instance.getPreferences().edit().putString("authStateStrava", "{}").commit();
            Intent deauthorize = new Intent().putExtra("PARAM_JOB_TYPE", "JOB_DEAUTHORIZE")
                    .putExtra("PARAM_ACCESS_TOKEN", "token-1");
            Robolectric.buildService(StravaSyncJobIntentService.class).create().get().onHandleWork(deauthorize);
            assertEquals("POST /oauth/deauthorize Bearer token-1", strava.calls.get(2).line);
            assertFalse(MyWorkoutsApp.instance.getPreferences().contains("authStateStrava"));
        } finally {
            System.arraycopy(delays, 0, StravaUploader.pollDelaysMs, 0, delays.length);
        }
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
    }

    /**
     * The Strava web API on 127.0.0.1 (the app's preferences point the upload and deauthorize
     * addresses at it): an upload gets id 42, whose status names activity 99, unless a test sets
     * another answer to the upload.
     */
    static class StravaServer implements AutoCloseable {

        static class Call {
            final String line;
            final String contentType;
            final byte[] body;

            Call(String line, String contentType, byte[] body) {
                this.line = line;
                this.contentType = contentType;
                this.body = body;
            }

            String bodyText() {
                return new String(body, StandardCharsets.ISO_8859_1);
            }
        }

        final List<Call> calls = new CopyOnWriteArrayList<>();
        final HttpServer server;
        int uploadCode = 201;
        String uploadAnswer = "{\"id\":42,\"status\":\"Your activity is still being processed.\"}";

        StravaServer() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                calls.add(new Call(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody())));
                String path = exchange.getRequestURI().getPath();
                int code = 200;
                String answer = "{}";
                if (path.equals("/api/v3/uploads")) {
                    code = uploadCode;
                    answer = uploadAnswer;
                } else if (path.equals("/api/v3/uploads/42")) {
                    answer = "{\"id\":42,\"status\":\"Your activity is ready.\",\"activity_id\":99}";
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(code, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MyWorkoutsApp.instance.getAppPreferences().edit()
                    .putString("stravaApiUrl", base + "/api/v3")
                    .putString("stravaDeauthorizeUrl", base + "/oauth/deauthorize").commit();
        }

        static byte[] readAll(InputStream in) throws java.io.IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
