/*
 * Starts the export of one workout, the export of all workouts and a backup import from their
 * screens or services. It then runs each service's work directly and checks the notification, the
 * shared file and the stored rows. Workouts come from StorageJobsTest.recordedWorkout() and are
 * written through the DAO. Exported files are read back from the app's external export folder by
 * the Uri's last path segment. Each export ends in a notification whose content intent is a
 * chooser holding a send intent with the file's content Uri, and writeBackup builds the file that
 * the import reads.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.data.Workout;
import app.data.WorkoutJson;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.Workouts;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.ImportWorkoutsByPickerActivity;
import com.goebl.myworkouts.preferences.ExportWorkoutActivity;
import com.goebl.myworkouts.service.ExportWorkoutJobIntentService;
import com.goebl.myworkouts.service.ExportWorkoutsIntentService;
import com.goebl.myworkouts.service.ImportWorkoutsIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Export one workout, export all, import a backup: started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final WorkoutDao dao = new WorkoutDao(resolver);

    /** FileProvider keeps its roots for the process; each test here has its own storage folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void exportOneWorkout() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        dao.insert(recorded);
        // Committed before the screen opens, so the export uses the MWO_CSV format.
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("exportWorkoutFormatOutdoor", "MWO_CSV").commit();

        Intent open = new Intent(context, ExportWorkoutActivity.class).putExtra("PARAM_WORKOUT_ID", recorded.id);
        Activity screen = Robolectric.buildActivity(ExportWorkoutActivity.class, open).setup().get();
        // Pressing OK enqueues the export job; the test only checks that it is pending under id
        // 1711 for the export service, not that the scheduler runs it.
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals("Export started", ShadowToast.getTextOfLatestToast());
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(ExportWorkoutJobIntentService.class.getName(), jobs.getPendingJob(1711).getService().getClassName());

        // the job the fragment enqueued: no destination chosen, so the file is shared
        Intent job = new Intent().putExtra("PARAM_WORKOUT_ID", recorded.id).putExtra("PARAM_EXPORT_FORMAT", "MWO_CSV")
                .putExtra("PARAM_EXPORT_DEST", true).putExtra("PARAM_EXPORT_PICK_DIR", false)
                .putExtra("PARAM_EXPORT_BEST_TRACK", true);
        // Calls onHandleWork directly on a freshly created service, so the export runs inside the
        // test.
        Robolectric.buildService(ExportWorkoutJobIntentService.class).create().get().onHandleWork(job);

        Notification shared = onlyNotification();
        // The notification opens a chooser, and the send intent inside it carries the MIME type
        // and the stream Uri.
        Intent chooser = shadowOf(shared.contentIntent).getSavedIntent();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.myworkouts.fileprovider", file.getAuthority());
        assertTrue(file.getLastPathSegment().matches("myWorkouts-.*\\.csv"));

        List<String> rows = readLines(new FileInputStream(exported(file)));
        // A header row plus one row for each of the 60 recorded samples.
        assertEquals(61, rows.size());
        assertTrue(rows.get(0).startsWith("DATE_TIME\tTIMESTAMP\tHEART_RATE"));
        // The -1 limit keeps trailing empty fields, so column indexes stay fixed even when the
        // last columns are blank.
        String[] first = rows.get(1).split("\t", -1);
        assertEquals("1700000000000", first[1]);
        assertEquals("48000000", first[9]);
        assertEquals("11000000", first[10]);
        assertEquals("500.00", first[12]);
    }

    @Test
    public void exportAllWorkouts() throws Exception {
        Workout kept = StorageJobsTest.recordedWorkout();
        kept.note = "kept";
        dao.insert(kept);
        Workout gone = new Workout();
        // This workout must be skipped: the notification counts one, and the array holds only the
        // kept one.
        gone.deleted = true;   // a deletion not yet synced
        dao.insert(gone);

        Robolectric.buildService(ExportWorkoutsIntentService.class).create().get()
                .onHandleWork(new Intent(context, ExportWorkoutsIntentService.class));
        // Lets the main looper run what the service posted before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();

        Notification done = onlyNotification();
        assertEquals("1 workouts exported", done.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        Intent send = shadowOf(done.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gzip", send.getType());
        Uri backup = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(backup.getLastPathSegment().matches("AllMyWorkouts-.*\\.wz"));
        StringBuilder json = new StringBuilder();
        // The backup is gzip JSON; its lines are joined back into one string before parsing.
        for (String line : readLines(new GZIPInputStream(new FileInputStream(exported(backup))))) json.append(line);
        JSONArray rows = new JSONArray(json.toString());
        assertEquals(1, rows.length());
        assertEquals("kept", rows.getJSONObject(0).getString("note"));
        // The external id is exported unchanged.
        assertEquals(kept.extId, rows.getJSONObject(0).getString("extId"));
        // Each exported row nests the workout data, including its track, under "data".
        assertTrue(rows.getJSONObject(0).getJSONObject("data").has("track"));
    }

    @Test
    public void importWorkoutsFromBackup() throws Exception {
        Workout recorded = StorageJobsTest.recordedWorkout();
        recorded.extId = "5f0000000000000000000042";
        recorded.note = "from the backup";
        Workout deleted = new Workout();
        deleted.deleted = true;
        // The backup holds one live and one deleted workout.
        Uri backup = writeBackup("backup.wz", recorded, deleted);

        Activity screen = Robolectric.buildActivity(ImportWorkoutsByPickerActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.tvMessage);
        assertEquals("Pick a workout backup file (.wz).", message.getText().toString());
        // The screen opens a file picker as it starts, and answering that request with the backup
        // Uri starts the analysis.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(backup));

        View importButton = screen.findViewById(R.id.btnImportAll);
        // The analysis finishes asynchronously and the import button becomes visible when it is
        // done, so the test waits for that before reading the message.
        TestWait.until(() -> importButton.getVisibility() == View.VISIBLE);
        // The deleted workout is not counted: the file is said to contain 1 workout.
        assertEquals("Analyzing completed: File 'backup.wz' contains 1 workouts.\nErrors: 0", message.getText().toString());
        importButton.performClick();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(ImportWorkoutsIntentService.class.getName(), jobs.getPendingJob(21042).getService().getClassName());

        // the job startImport enqueued
        Intent job = new Intent().setData(backup).putExtra("estimatedCount", 1);
        // Runs the import directly with the Uri and the estimated count the job carries.
        Robolectric.buildService(ImportWorkoutsIntentService.class).create().get().onHandleWork(job);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification result = shadowOf(manager).getNotification(710);
        assertEquals("1 workouts imported, 1 deleted ones skipped",
                result.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        long id;
        try (Cursor c = resolver.query(Workouts.contentUri, Workouts.projection, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(0);
            // The value in column 1 differs from the backup's external id, and column 10 holds the
            // note.
            assertNotEquals(recorded.extId, c.getString(1));
            assertEquals("from the backup", c.getString(10));
        }
        Workout imported = dao.findById(id, true);
        // The full workout data comes back: its first segment keeps all 60 samples, and meta is
        // set.
        assertEquals(60, imported.data.rawSamples.segments.get(0).points.size());
        assertNotNull(imported.data.meta);
    }

    /** The file behind an export's content Uri (Robolectric can't close a provider's file stream). */
    private File exported(Uri uri) {
        // Relies on the Uri's last segment being the file name in the export folder.
        return new File(context.getExternalFilesDir("export"), uri.getLastPathSegment());
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Fails unless exactly one notification was posted.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** A backup as the export writes it: a gzip JSON array, one workout a line; shared by FileProvider. */
    static Uri writeBackup(String name, Workout... workouts) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir("export");
        // Creates the folder if needed; the return value is ignored because the folder may already
        // exist.
        dir.mkdirs();
        File file = new File(dir, name);
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            // Each workout follows on its own line, with a comma before every one after the first,
            // so the whole file parses as a JSON array.
            out.write("[\n");
            for (int i = 0; i < workouts.length; i++) {
                out.write((i > 0 ? ",\n" : "") + WorkoutJson.workoutToJsonString(workouts[i], WorkoutJson.WorkoutFormat.EXPORT) + "\n");
            }
            out.write("]\n");
        }
        // The authority must match the provider the app's exports use, so the import reads the
        // file the same way.
        return FileProvider.getUriForFile(context, "org.myworkouts.fileprovider", file);
    }

    static List<String> readLines(InputStream in) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Reads until end of stream; the try block closes the reader and the stream under it.
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        }
        return lines;
    }
}
