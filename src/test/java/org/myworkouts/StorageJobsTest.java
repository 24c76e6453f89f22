/*
 * Exercises workout storage end to end under Robolectric: WorkoutDao and WorkoutTypeDao over the
 * application's ContentResolver, and the intent services that recalculate, delete, rename types,
 * update sensor profiles and sync with another app variant. setUp builds the resolver and dao
 * before each test. Services are created with Robolectric, and their onHandleWork is called
 * directly on the test thread. Toasts are read after idling the main looper. OtherVariantProvider
 * is registered under the other variant's authority and answers queries with one fixed workout
 * row. Its static deleted and gone flags change that row, and each test that sets them resets them
 * after the sync.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.data.ColorPreset;
import app.data.Timeline;
import app.data.TimeRange;
import app.data.Workout;
import app.data.WorkoutData;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.WoTypes;
import app.provider.WorkoutProvider.Workouts;
import app.provider.WorkoutTypeDao;

import com.garmin.fit.Sport;
import com.goebl.myworkouts.service.DeleteWorkoutsIntentService;
import com.goebl.myworkouts.service.InterAppSyncIntentService;
import com.goebl.myworkouts.service.RecalcWorkoutsIntentService;
import com.goebl.myworkouts.types.RenameWorkoutTypeIntentService;
import com.goebl.myworkouts.types.UpdateQuasaLixIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The storage jobs through the provider the manifest registers and the services the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /**
     * Assigned in setUp before each test from that test's application.
     */
    private Context context;
    private ContentResolver resolver;
    private WorkoutDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        dao = new WorkoutDao(resolver);
    }

    @Test
    public void storeWorkoutsAndTypes() {
        Workout older = new Workout();
        older.type = "RUN";
        older.execDate = 1_600_000_000_000L;
        older.duration = 1_800_000;
        older.note = "evening run";
        older.lastSynced = 1;
        // dao.insert assigns older.id, which the cursor and findById checks below use.
        assertNotNull(dao.insert(older));

        // a bare row: the provider fills ext_id, exec_date, last_update, deleted and note
        ContentValues bare = new ContentValues();
        bare.put("type", "BIKE");
        // Going through the resolver with only the type column shows which columns the provider
        // fills in by itself.
        Uri bareUri = resolver.insert(Workouts.contentUri, bare);
        // In seconds. Columns 2 and 5 are compared to this value with a delta of 5.
        long now = System.currentTimeMillis() / 1000;

        try (Cursor c = resolver.query(Workouts.contentUri, Workouts.projection, null, null, null)) {
            // The default order puts the bare row, dated now, before older, whose exec_date is
            // 1_600_000_000 s.
            assertEquals(2, c.getCount());
            c.moveToFirst();  // newest first
            assertEquals(WorkoutDao.idFromUri(bareUri), c.getLong(0));
            // The provider-generated ext_id is 24 characters long.
            assertEquals(24, c.getString(1).length());
            assertEquals(now, c.getLong(2), 5);
            assertEquals(0, c.getInt(4));
            assertEquals(now, c.getLong(5), 5);
            // A missing note is stored as the empty string, not as null.
            assertEquals("", c.getString(10));
            c.moveToNext();
            assertEquals(older.id, c.getLong(0));
            // The dao stores execDate in seconds: 1_600_000_000_000 ms becomes 1_600_000_000.
            assertEquals(1_600_000_000L, c.getLong(5));
        }

        Workout loaded = dao.findById(older.id, false);
        assertEquals("evening run", loaded.note);
        loaded.note = "long evening run";
        // update reports success with true, and the reread confirms that the new note was written.
        assertTrue(dao.update(loaded));
        assertEquals("long evening run", dao.findById(older.id, false).note);

        // The RUN type exists without any insert here, so it comes from the types the provider
        // already holds.
        ColorPreset running = new WorkoutTypeDao(resolver).findByAbbr("RUN");
        assertEquals("Running", running.name);
        assertEquals(Sport.RUNNING.getValue(), running.sport);
        // A type row's URI is the WoTypes content URI with its sequence appended, so findByUri on
        // that URI returns the same abbreviation.
        assertEquals(running.abbr, new WorkoutTypeDao(resolver)
                .findByUri(Uri.withAppendedPath(WoTypes.contentUri, String.valueOf(running.sequence))).abbr);

        // a synced workout stays as a row marked deleted, without its data
        assertTrue(dao.markAsDeleted(older.id));
        try (Cursor c = resolver.query(WorkoutDao.workoutUri(older.id), Workouts.projection, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(4));
            assertEquals(0, c.getLong(3));
            assertEquals("NONE", c.getString(13));
        }
    }

    @Test
    public void rowUriChangesOnlyItsRowWhateverTheFilter() {
        Workout run = new Workout();
        run.type = "RUN";
        dao.insert(run);
        Workout ride = new Workout();
        ride.type = "BIKE";
        dao.insert(ride);
        String either = "type = ? OR type = ?";
        String[] types = {"RUN", "BIKE"};
        ContentValues note = new ContentValues();
        note.put("note", "edited");

        // The row URI limits update and delete to that row: the selection matches both workouts,
        // yet each call counts 1.
        assertEquals(1, resolver.update(WorkoutDao.workoutUri(run.id), note, either, types));
        assertEquals(1, resolver.delete(WorkoutDao.workoutUri(run.id), either, types));
    }

    @Test
    public void recalculateAllWorkouts() {
        Workout recorded = recordedWorkout();
        dao.insert(recorded);
        // hasLocation is false right after insert, so a location found later comes from the
        // recalculation.
        assertFalse(dao.hasLocation(recorded.id));

        RecalcWorkoutsIntentService service = Robolectric.buildService(RecalcWorkoutsIntentService.class).create().get();
        // onHandleWork runs synchronously on the test thread, so the stored results can be read
        // right after it returns.
        service.onHandleWork(new Intent(context, RecalcWorkoutsIntentService.class));

        Workout stored = dao.findById(recorded.id, false);
        // 59 one-second steps of about 5.56 m give about 328 m, checked within 10 m. The duration
        // is the 59 s span from the first point to the last.
        assertEquals(59 * 5.56, stored.data.meta.getDistance(), 10);
        assertEquals(59_000, stored.data.meta.getDuration());
        assertTrue(dao.hasLocation(recorded.id));
        assertNotNull(stored.intervals);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notificationId keys the notification it leaves when done, and its text
        // counts the one stored workout.
        Notification done = shadowOf(manager).getNotification(service.notificationId);
        assertEquals("1 workouts recalculated", done.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
    }

    @Test
    public void deleteAllWorkouts() {
        Workout local = new Workout();
        local.type = "RUN";
        dao.insert(local);
        Workout synced = new Workout();
        synced.type = "RUN";
        synced.lastSynced = 1;
        // One row was never synced and one has lastSynced set, so both outcomes of deleting can be
        // seen.
        dao.insert(synced);

        DeleteWorkoutsIntentService service = Robolectric.buildService(DeleteWorkoutsIntentService.class).create().get();
        service.onHandleWork(new Intent(context, DeleteWorkoutsIntentService.class));
        // The toast is delivered through the main looper, so the looper is idled before its text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The toast counts both workouts, although only one row leaves the table.
        assertEquals("Deleted 2 workouts", ShadowToast.getTextOfLatestToast());
        try (Cursor c = resolver.query(Workouts.contentUri, Workouts.projection, null, null, null)) {
            // the never synced workout is gone, the synced one is kept to pass the deletion on
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(synced.id, c.getLong(0));
            // The kept row has deleted (column 4) set to 1.
            assertEquals(1, c.getInt(4));
        }
    }

    @Test
    public void renameWorkoutType() {
        // Two RUN workouts and one BIKE, so the rename must change exactly two rows and leave BIKE
        // alone.
        for (String type : new String[]{"RUN", "RUN", "BIKE"}) {
            Workout w = new Workout();
            w.type = type;
            dao.insert(w);
        }
        Intent rename = new Intent(context, RenameWorkoutTypeIntentService.class)
                .putExtra("abbrOld", "RUN").putExtra("abbrNew", "JOG");
        Robolectric.buildService(RenameWorkoutTypeIntentService.class).create().get().onHandleWork(rename);

        assertEquals(2, count(Workouts.contentUri, "type='JOG'"));
        assertEquals(0, count(Workouts.contentUri, "type='RUN'"));
        assertEquals(1, count(Workouts.contentUri, "type='BIKE'"));
    }

    @Test
    public void deleteSensorProfile() {
        WorkoutTypeDao types = new WorkoutTypeDao(resolver);
        ColorPreset running = types.findByAbbr("RUN");
        // Rank is set to 3, the same number as the deleteSensorProfileId extra sent below. After
        // the service runs, the rank reads 1 and no type row has sensor_profile_id 3.
        running.rank = 3;
        assertTrue(types.update(running));

        Intent deleted = new Intent(context, UpdateQuasaLixIntentService.class).putExtra("deleteSensorProfileId", 3);
        Robolectric.buildService(UpdateQuasaLixIntentService.class).create().get().onHandleWork(deleted);

        assertEquals(1, types.findByAbbr("RUN").rank);
        assertEquals(0, count(WoTypes.contentUri, "sensor_profile_id=3"));
    }

    @Test
    public void importFromOtherAppVariant() {
        // syncWithOtherVariant registers the provider and runs the sync. Idling the looper then
        // delivers the result toast.
        syncWithOtherVariant();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Workouts synchronized with the other app", ShadowToast.getTextOfLatestToast());
        // The imported row is found by the remote row's ext_id, and its fields come from
        // OtherVariantProvider's row.
        long id = dao.findIdByExtId(OtherVariantProvider.EXT_ID);
        assertTrue(id > 0);
        Workout imported = dao.findById(id, false);
        assertEquals("HIKE", imported.type);
        assertEquals("from the other app", imported.note);
        assertEquals(7_200_000, imported.duration);
    }

    @Test
    public void otherAppsDeletionLeavesUnknownWorkoutsAlone() {
        // Seven local rows make local _id 7 exist, the same _id as the remote row. The check shows
        // that a deleted remote row with that id marks none of them deleted.
        for (int i = 0; i < 7; i++) {
            dao.insert(new Workout());   // local row 7 has the other app's row id
        }
        // The remote row is flagged deleted for this sync only. The static is reset afterwards so
        // that other tests see 0.
        OtherVariantProvider.deleted = 1;
        syncWithOtherVariant();
        OtherVariantProvider.deleted = 0;

        assertEquals(7, count(Workouts.contentUri, "deleted = 0"));
    }

    @Test
    public void workoutGoneFromTheOtherAppIsSkipped() {
        // With gone set, a query whose last path segment is 7 gets an empty cursor. The listing
        // still shows the row, but reading it by id finds nothing.
        OtherVariantProvider.gone = true;   // listed, then deleted before it is read
        syncWithOtherVariant();
        OtherVariantProvider.gone = false;
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Workouts synchronized with the other app", ShadowToast.getTextOfLatestToast());
        // findIdByExtId gives 0 when no row has that ext_id.
        assertEquals(0, dao.findIdByExtId(OtherVariantProvider.EXT_ID));
    }

    /** The sync the special menu starts: this app takes the other variant's workouts. */
    private void syncWithOtherVariant() {
        // The authority is the other app id passed below with ".provider" appended.
        Robolectric.setupContentProvider(OtherVariantProvider.class, "org.myworkouts.next.provider");

        Intent sync = new Intent(context, InterAppSyncIntentService.class)
                .putExtra("PARAM_OTHER_APP_ID", "org.myworkouts.next")
                .putExtra("PARAM_DIRECTION", 1);
        Robolectric.buildService(InterAppSyncIntentService.class).create().get().onHandleWork(sync);
    }

    private int count(Uri uri, String where) {
        // Only _id is projected, since just the row count matters. The where string is used as is,
        // with no arguments.
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, where, null, null)) {
            return c.getCount();
        }
    }

    /** 60 points one second apart, heading north about 5.56 m a second, stored with its track. */
    static Workout recordedWorkout() {
        long start = 1_700_000_000_000L;
        Segment segment = new Segment();
        for (int i = 0; i < 60; i++) {
            // Latitude rises by 0.00005° per second, about 5.56 m, while longitude and altitude
            // stay fixed.
            segment.points.add(new TrackPoint(start + i * 1000L, 48.0 + i * 0.00005, 11.0, 500.0));
        }
        Workout w = new Workout();
        w.type = "RUN";
        w.execDate = start;
        w.duration = 59_000;
        w.data = new WorkoutData();
        w.data.rawSamples = new TrackData();
        w.data.rawSamples.segments.add(segment);
        w.data.samples = new Timeline(1);
        // The samples timeline gets one range covering the same 59 s as the points.
        w.data.samples.append(new TimeRange(start, start + 59_000));
        // The workout leaves here with loadState FULL, its compression updated and dataChanged
        // set; recalculateAllWorkouts inserts it in this state.
        w.loadState = Workout.LoadState.FULL;
        w.updateCompression();
        w.dataChanged = true;
        return w;
    }

    /** The provider of another variant of the app, holding one workout. */
    public static class OtherVariantProvider extends ContentProvider {
        /**
         * The ext_id of the single remote row. The tests look the imported workout up by it.
         */
        static final String EXT_ID = "5f0000000000000000001234";
        /**
         * Value of the remote row's deleted column. It is static so a test can set it before the
         * provider is created, and it must be reset afterwards.
         */
        static int deleted;
        /**
         * When true, a query for row 7 returns no rows.
         */
        static boolean gone;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow the caller's projection. RowBuilder.add(column, value) skips columns
            // that are not in it, so one row definition serves any projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (gone && "7".equals(uri.getLastPathSegment())) return cursor;
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add("_id", 7).add("ext_id", EXT_ID).add("last_update", 1_700_000_100L)
                    .add("last_sync", 0).add("deleted", deleted).add("exec_date", 1_700_000_000L)
                    .add("duration", 7_200_000L).add("level", 2).add("type", "HIKE")
                    .add("note", "from the other app").add("entry_type", 0).add("data_storage", "NONE");
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods throw, so any write the sync made to the other app's provider
            // would fail the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
