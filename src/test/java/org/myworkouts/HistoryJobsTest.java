/*
 * Drives the history list, the workout view, image sharing and the statistics page with real
 * activities and fragments under Robolectric, on rows inserted through WorkoutDao into the content
 * provider. Navigation is checked on the Intents captured by shadowOf: each activity that is
 * opened receives the workout as a Uri extra under WORKOUT_EXTRA or as an id under
 * PARAM_WORKOUT_ID. Lists and the statistics JSON load asynchronously, so the tests wait with
 * TestWait.until or idle the main looper before they read views. The workout builders here are
 * static so that other tests can reuse them.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.base.WorkoutListFragment;
import app.data.BioData;
import app.data.HistogramData;
import app.data.SessionSensors;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.Workouts;
import app.stats.StatsFragment;
import app.web.bridge.WebBridge;

import com.goebl.myworkouts.activities.EditWorkoutActivity;
import com.goebl.myworkouts.activities.ShareWorkoutActivity;
import com.goebl.myworkouts.mapsforge.FullScreenTrackActivity;
import com.goebl.myworkouts.preferences.ExportWorkoutActivity;
import com.goebl.myworkouts.preferences.Sync3rdPartyActivity;
import com.goebl.myworkouts.statistics.StatisticsActivity;
import com.goebl.myworkouts.view.WorkoutViewActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** History, workout view, sharing and the statistics page, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * The extra key under which the workout Uri is passed; the view and editor Intents are checked
     * against it, and the view and share activities are started with it.
     */
    static final String WORKOUT_EXTRA = "vnd.android.cursor.item/vnd.org.myworkouts.provider.workout";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every test stores its workouts through this DAO, and insert fills in each workout's id,
     * which the Uris and row ids below depend on.
     */
    private final WorkoutDao dao = new WorkoutDao(context.getContentResolver());

    /**
     * A recorded workout with its track statistics (as saved after a recording) and heart rates;
     * also the sample of AppLauncher's launch.workout.
     */
    public static Workout workoutWithHeartRate() {
        Workout w = StorageJobsTest.recordedWorkout();
        i.v.v.deriveFilteredTrack(w, false);
        w.level = 2;
        w.rating = 135;
        w.note = "Evening run";
        w.bio = new BioData();
        w.bio.grossCalories = 420;
        w.bio.netCalories = 380;
        HistogramData hr = new HistogramData();
        hr.startOffset = 120;   // lowest
        hr.step = 150;          // highest
        hr.span = 135;          // average
        // Eight bounds are set, and counts holds 31 buckets of 1000; the view and share tests read
        // only the facts drawn from this series.
        hr.setBounds(new int[]{100, 110, 120, 130, 140, 150, 160, 170});
        hr.bucketSize = 1000;
        hr.counts = new long[31];
        hr.counts[0] = 20_000;
        hr.counts[15] = 30_000;
        hr.counts[30] = 9_000;
        w.data.heartRateSeries = hr;
        return w;
    }

    /**
     * A workout with no samples: level 1, a 30-minute duration, and only a date and a note to tell
     * one row from another.
     */
    static Workout plainWorkout(long execDate, String note) {
        Workout w = new Workout();
        w.type = "RUN";
        w.level = 1;
        w.execDate = execDate;
        w.duration = 1_800_000;
        w.note = note;
        return w;
    }

    /**
     * Builds the item Uri the activities expect, which is the provider's slash-ended workouts Uri
     * followed by the workout id.
     */
    private static Uri uriOf(Workout w) {
        return ContentUris.withAppendedId(Workouts.contentUriSlash, w.id);
    }

    /**
     * Stands in for a long-press menu item: the fragment reads the workout to act on from the row
     * id of the AdapterContextMenuInfo, so only that id is filled in.
     */
    private static RoboMenuItem contextItem(int id, long workoutId) {
        return new RoboMenuItem(id) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, workoutId);
            }
        };
    }

    @Test
    public void historyListNewestFirstWithEditAndDelete() throws Exception {
        Workout older = plainWorkout(1_600_000_000_000L, "older");
        older.lastSynced = 1;   // synced: deleting keeps the row, marked deleted
        Workout newer = plainWorkout(1_700_000_000_000L, "newer");
        Workout removed = plainWorkout(1_650_000_000_000L, "removed");
        dao.insert(older);
        dao.insert(newer);
        dao.insert(removed);
        // The marked row stays in the table, but the list must not show it, so two rows are
        // expected.
        dao.markAsDeleted(removed.id);

        // the history list, as the launcher's drawer puts it into its content frame
        AppCompatActivity host = RecordingJobsTest.themedActivity();
        WorkoutListFragment list = new WorkoutListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // The list loads through the provider off the test thread, so the test waits until both
        // rows have arrived.
        TestWait.until(() -> list.adapter.getCount() == 2);
        // Rows are sorted by execDate, newest first, so the 1.7e12 workout comes before the 1.6e12
        // one.
        assertEquals(newer.id, list.adapter.getItemId(0));
        assertEquals(older.id, list.adapter.getItemId(1));
        ListView rows = list.getListView();
        assertEquals("newer", ((TextView) list.adapter.getView(0, null, rows).findViewById(R.id.wo_note)).getText());

        // a tap opens the workout view
        rows.performItemClick(rows, 0, newer.id);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(WorkoutViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(uriOf(newer), view.getParcelableExtra(WORKOUT_EXTRA));

        // long press: edit opens the editor with the workout
        assertTrue(list.onContextItemSelected(contextItem(2, older.id)));
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(EditWorkoutActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(uriOf(older), edit.getParcelableExtra(WORKOUT_EXTRA));

        // long press: delete asks, then marks the row deleted and the list drops it
        assertTrue(list.onContextItemSelected(contextItem(3, older.id)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> list.adapter.getCount() == 1);
        // Because older.lastSynced is set, the row is still found but carries the deleted flag.
        assertTrue(dao.findById(older.id, false).deleted);
    }

    @Test
    public void workoutViewFactsHistogramsAndMenu() {
        Workout stored = workoutWithHeartRate();
        dao.insert(stored);
        // A recording session has to be running for the follow-track menu entry to load the
        // workout's route into it.
        SessionSensors session = RecordingJobsTest.startRecording(prefs -> { });

        Intent open = new Intent(context, WorkoutViewActivity.class).putExtra(WORKOUT_EXTRA, uriOf(stored));
        WorkoutViewActivity activity = Robolectric.buildActivity(WorkoutViewActivity.class, open).setup().get();
        // Idling lets the workout load and the pager's pages be built before any view is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        // tabs: facts, map, elevation, heart rate
        ViewPager pager = activity.findViewById(R.id.vpPager);
        // There are four pages because the stored workout has a track and a heart-rate series.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("0:59", ((TextView) activity.findViewById(R.id.wo_duration)).getText().toString());
        assertEquals("Evening run", ((TextView) activity.findViewById(R.id.edit_wo_item_note)).getText().toString());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.partial_facts_hrm).getVisibility());
        assertNotNull(activity.findViewById(R.id.bar_histogram));   // the heart rate page

        // menu: export, upload, follow the track while recording
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_export_workout));
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportWorkoutActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(stored.id, export.getLongExtra("PARAM_WORKOUT_ID", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_upload));
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(Sync3rdPartyActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(stored.id, upload.getLongExtra("PARAM_WORKOUT_ID", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_follow_track));
        // Following the track copies all 60 recorded points into the running session's route.
        assertEquals(60, session.route.getAllPoints().size());

        // the map page's menu opens the track map
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.workout_fullscreen));
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenTrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(stored.id, track.getLongExtra("PARAM_WORKOUT_ID", -1));
    }

    @Test
    public void shareWorkoutImage() throws Exception {
        Workout stored = workoutWithHeartRate();
        dao.insert(stored);

        // the share entry of the workout view opens it with the workout's Uri
        Intent open = new Intent(context, ShareWorkoutActivity.class).putExtra(WORKOUT_EXTRA, uriOf(stored));
        ShareWorkoutActivity activity = Robolectric.buildActivity(ShareWorkoutActivity.class, open).setup().get();

        // the facts template: title, heart rate, duration drawn into the 1000 x 1000 image
        activity.findViewById(R.id.btn_template_info).performClick();
        // The template is filled in after a delay, so the clock is advanced one second before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The title is the workout note in capitals, and the heart rate shown is 135, the value
        // set in hr.span.
        assertEquals("EVENING RUN", ((TextView) activity.findViewById(R.id.template_title)).getText().toString());
        assertEquals("135", ((TextView) activity.findViewById(R.id.template_hr_value)).getText().toString());
        assertEquals("420", ((TextView) activity.findViewById(R.id.template_cal_value)).getText().toString());
        assertEquals("00:59", ((TextView) activity.findViewById(R.id.template_duration)).getText().toString());

        new ExportImportJobsTest().forgetFileProviderRoots();      // this test's storage folders
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);   // a content Uri the chosen app may read
        // The image is written as share_workout.jpg under the file provider's tmp root, and the
        // Intent lets the receiving app read it.
        assertEquals("content://org.myworkouts.fileprovider/tmp/share_workout.jpg", image.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Decoding through the content resolver proves that the provider serves the file and that
        // the file holds a full 1000 × 1000 bitmap.
        Bitmap shared = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(image));
        assertEquals(1000, shared.getWidth());
        assertEquals(1000, shared.getHeight());
    }

    @Test
    public void statisticsPageGetsStoredWorkouts() throws Exception {
        Workout run = plainWorkout(1_700_000_000_000L, "run");
        Workout noLevel = plainWorkout(1_700_100_000_000L, "no level");
        // A level of 0 keeps this workout out of the statistics, just as the deleted flag does
        // below, so only "run" should reach the page.
        noLevel.level = 0;
        Workout removed = plainWorkout(1_700_200_000_000L, "removed");
        dao.insert(run);
        dao.insert(noLevel);
        dao.insert(removed);
        dao.markAsDeleted(removed.id);

        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        StatsFragment fragment = (StatsFragment) activity.getSupportFragmentManager().findFragmentByTag("stats");
        WebView web = fragment.webView;
        assertEquals("file:///android_asset/www/stats-ng/index.html", shadowOf(web).getLastLoadedUrl());
        // The page reaches the app through the JavaScript interface registered as androidData,
        // which must be the fragment's own bridge.
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("androidData");
        assertSame(fragment.bridge, bridge);
        // The bridge builds its JSON in the background and holds null until then.
        TestWait.until(() -> bridge.getJson() != null);

        JSONObject data = new JSONObject(bridge.getJson());
        JSONArray workouts = data.getJSONArray("workouts");
        assertEquals(1, workouts.length());
        assertEquals("run", workouts.getJSONObject(0).getString("note"));
        assertEquals(1_700_000_000_000L, workouts.getJSONObject(0).getLong("execDate"));
        assertEquals(6, data.getJSONObject("workoutLevels").getJSONArray("levels").length());
        assertTrue(data.getJSONArray("quasaLix").length() > 0);
        assertEquals("en", bridge.getIsoLangCode());
        assertFalse(context.getAssets().list("www/stats-ng").length == 0);

        // the page tells it has loaded: the spinner goes
        bridge.loaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.progressBar_Spinner).getVisibility());
    }
}
