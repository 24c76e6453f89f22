/*
 * Checks the rules beneath storage. Opening an old schema through the provider upgrades it and
 * schedules a recalculation. CalculatedStats derives duration, distance, moving time, bounds and
 * vertical speeds from synthetic tracks. ProjectedLineSimplifier drops points that lie closer to
 * the line than the tolerance. Before each test, a reflective step clears JobIntentService's
 * cached enqueuers, because the upgrade test reads the pending job from its own application's
 * scheduler. Tracks are built one point per second, with 0.00005° of latitude standing for about
 * 5.56 m.
 */
package org.myworkouts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.UnitConverter;
import app.export.CalculatedStats;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.geometry.ProjectedLineSimplifier;
import app.provider.WorkoutProvider.WoTypes;
import app.provider.WorkoutProvider.Workouts;
import app.ride.muddle.OptimizerConfig;
import app.ride.muddle.PointAccessors;
import app.workout.support.UnitsFormatter;

import com.garmin.fit.Sport;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.service.RecalcWorkoutsIntentService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the storage jobs rest on: schema upgrades, track analysis and line simplification. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    /**
     * JobIntentService keeps, for the process, the job scheduler of the first app that enqueued a
     * job; each test here has its own app.
     */
    @Before
    public void forgetJobEnqueuers() throws Exception {
        // sClassWorkEnqueuer is a private static map in JobIntentService. setAccessible lets the
        // test read it, and get(null) reads the static value.
        java.lang.reflect.Field cache = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void databaseUpgradeFromOlderVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the database file the provider opens, so the provider finds and upgrades the
        // tables written here.
        File file = context.getDatabasePath("myworkouts.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE wo_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, abbr TEXT UNIQUE, name TEXT, color TEXT)");
        old.execSQL("CREATE TABLE workout (_id INTEGER PRIMARY KEY AUTOINCREMENT, ext_id TEXT UNIQUE, last_update INTEGER, "
                + "deleted INTEGER, exec_date INTEGER, duration INTEGER, level INTEGER, type TEXT, hr_avg INTEGER, "
                + "note TEXT, overview_json TEXT, data_storage TEXT, data BLOB)");
        old.execSQL("INSERT INTO wo_type (abbr, name, color) VALUES ('RUN', 'Running', 'idx:0'), ('ROW', 'Rowing', 'idx:6')");
        old.execSQL("INSERT INTO workout (ext_id, last_update, deleted, exec_date, duration, type, note) "
                + "VALUES ('a', 1, 0, 1, 60000, 'RUN', ''), ('b', 1, 0, 2, 60000, 'GPX', '')");
        // Version 2 marks the file as older than the provider's schema, so the first query runs
        // the upgrade.
        old.setVersion(2);
        old.close();

        ContentResolver resolver = context.getContentResolver();
        // The first query opens the database, which triggers the upgrade before any rows are read.
        try (Cursor c = resolver.query(Workouts.contentUri, Workouts.fullProjection, null, null, "_id ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // Upgraded ext_id values are 25 characters long; the first and second rows end in 0001
            // and 0002.
            assertEquals(25, c.getString(1).length());
            assertTrue(c.getString(1).endsWith("0001"));
            assertEquals(0, c.getLong(3));
            // Column 14 is 0 for the RUN workout and 1 for the GPX one, whose type has no wo_type
            // row.
            assertEquals(0, c.getInt(14));
            c.moveToNext();
            assertTrue(c.getString(1).endsWith("0002"));
            assertEquals(1, c.getInt(14));
        }
        try (Cursor c = resolver.query(WoTypes.contentUri, WoTypes.projection, null, null, null)) {
            c.moveToFirst();  // favorites first: RUN is used by a workout
            assertEquals("RUN", c.getString(1));
            // RUN gets 1 in column 4 and ROW gets 0, matching that only RUN is used by a workout.
            assertEquals(1, c.getInt(4));
            assertEquals(Sport.RUNNING.getValue(), c.getInt(5));
            assertEquals(1, c.getInt(7));
            assertEquals("running", c.getString(8));
            c.moveToNext();
            assertEquals("ROW", c.getString(1));
            assertEquals(0, c.getInt(4));
        }

        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by id in this test's scheduler. It is there only because the
        // upgrade enqueued it.
        JobInfo recalc = jobs.getPendingJob(21044);
        assertEquals(RecalcWorkoutsIntentService.class.getName(), recalc.getService().getClassName());
    }

    @Test
    public void rideAnalyzerOnSyntheticTrack() throws Exception {
        // 20 s moving north at about 5.56 m/s, a 40 s stop, 40 s moving on
        long start = 1_700_000_000_000L;
        Segment segment = new Segment();
        double lat = 48.0;
        for (int i = 0; i < 100; i++) {
            // Point 0 already has 48.00005, so minLatE6 is 48_000_050. Sixty increments (i below
            // 20, and from 60 on) give a maxLatE6 of 48_003_000. Points 20 to 59 repeat one
            // position.
            if (i < 20 || i >= 60) lat += 0.00005;
            segment.points.add(new TrackPoint(start + i * 1000L, lat, 11.0, 500.0));
        }
        TrackData track = new TrackData();
        track.segments.add(segment);

        CalculatedStats stats = new CalculatedStats();
        stats.calculate(track, new OptimizerConfig(), true);

        // The duration spans the first point to the last: 99 × 1000 ms.
        assertEquals(99_000, stats.duration);
        assertEquals(60 * 5.56, stats.distance, 10);
        // most of the stop does not count as moving
        assertTrue("moving " + stats.durationMoving, stats.durationMoving < stats.duration - 15_000);
        assertTrue(stats.speedMoving > stats.speed);
        assertEquals(48_000_050, stats.bounds.minLatE6);
        assertEquals(48_003_000, stats.bounds.maxLatE6);

        // a segment without points leaves the bounds out of the stored stats
        TrackData empty = new TrackData();
        // The empty segment gives no point from which bounds could be taken.
        empty.segments.add(new Segment());
        CalculatedStats none = new CalculatedStats();
        none.calculate(empty, new OptimizerConfig(), true);
        assertFalse(none.toJson().has("bounds"));
    }

    @Test
    public void climbAndDescentRates() {
        // 80 s up, then 40 s down, at 1 m/s while moving north at about 5.56 m/s
        long start = 1_700_000_000_000L;
        Segment segment = new Segment();
        for (int i = 0; i <= 120; i++) {
            // Altitude is 500 + min(i, 160 − i). It climbs 1 m per point to 580 m at i = 80, then
            // falls 1 m per point to 540 m at i = 120.
            segment.points.add(new TrackPoint(start + i * 1000L, 48.0 + i * 0.00005, 11.0, 500.0 + Math.min(i, 160 - i)));
        }
        TrackData track = new TrackData();
        track.segments.add(segment);
        CalculatedStats stats = new CalculatedStats();
        stats.calculate(track, new OptimizerConfig(), true);

        // The vertical-speed unit from the app's settings converts the stored rates. At 1 m/s that
        // is 3600, checked within 1 for the averages and within 100 for the peaks.
        UnitConverter metersPerHour = new UnitsFormatter(MyWorkoutsApp.instance.createSettings()).getVerticalSpeedUnit();
        assertEquals(3600, metersPerHour.convert(stats.avgSpeedVUp), 1);
        assertEquals(3600, metersPerHour.convert(stats.avgSpeedVDown), 1);
        assertEquals(3600, metersPerHour.convert(stats.maxSpeedVUp), 100);
        assertEquals(3600, metersPerHour.convert(stats.maxSpeedVDown), 100);
    }

    @Test
    public void lineSimplification() {
        // a straight line north with one point 20 units off to the east
        TrackPoint[] points = new TrackPoint[7];
        for (int i = 0; i < points.length; i++) {
            // Coordinates are plain integers, with latitude 48_000_000 + i·100. Only point 3 is
            // moved 20 units east.
            points[i] = new TrackPoint(i * 1000L, 48_000_000 + i * 100, 11_000_000 + (i == 3 ? 20 : 0), 0);
        }
        ProjectedLineSimplifier<TrackPoint> simplifier =
                new ProjectedLineSimplifier<>(new TrackPoint[0], PointAccessors.POINT_ACCESSOR);

        // With tolerance 15, point 3's 20-unit offset exceeds it, so the point is kept with both
        // ends. With tolerance 25 the offset falls within it, and only the ends remain.
        assertArrayEquals(new TrackPoint[]{points[0], points[3], points[6]}, simplifier.simplify(points, 15, false));
        assertArrayEquals(new TrackPoint[]{points[0], points[6]}, simplifier.simplify(points, 25, false));
    }
}
