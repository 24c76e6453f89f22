/*
 * Computes workout statistics off the UI thread. doInBackground always builds a TrendTracker, and
 * builds a GoalTracker only for a positive level. It then feeds every matching workout row from
 * the content provider to both trackers. An optional single Long parameter limits the rows to the
 * last that many milliseconds. The result is a StatsOverview with both trackers, or null when the
 * context is an activity that is already dead.
 */
package app.stats;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.data.BioCalculator;
import app.data.WorkoutSummary;
import app.device.DeviceInfo;
import app.model.load.GoalTracker;
import app.model.load.StatItem;
import app.model.load.TrendTracker;
import app.provider.WorkoutProvider.Workouts;
import app.data.Workout;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

/**
 * Calculates the statistic numbers in a background thread (doInBackground).
 */
public class StatsOverviewTask extends AsyncTask<Long, StatItem, StatsOverviewTask.StatsOverview> {


    public final WorkoutSummary dataSource;

    public final Context context;

    /**
     * Zero or less means no GoalTracker is built and levelSummary stays null.
     */
    public final int level;


    public StatsOverviewTask(Context context, WorkoutSummary dataSource, int level) {
        this.context = context;
        this.dataSource = dataSource;
        this.level = level;
    }

    @Override
    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ConstantConditions"})
    public StatsOverview doInBackground(Long... params) {
        StatsOverview stats = new StatsOverview();
        BioCalculator bio = BioCalculator.fromSession(dataSource, MyWorkoutsApp.instance.getWorkoutLevels());
        stats.summary = new TrendTracker(dataSource, bio);
        if (level > 0) {
            stats.levelSummary = new GoalTracker(dataSource, bio, level);
        }

        // Checked after the trackers exist but before any query; a dead activity ends the task
        // with null.
        if (context instanceof Activity) {
            if (DeviceInfo.isActivityDead((Activity) context)) {
                return null;
            }
        }


        String sql = "";
        if (params.length == 1 && params[0] != null) {
            // The cutoff is in seconds, like exec_date: with params[0] of 86400000 (one day), only
            // rows with exec_date later than now minus 86400 seconds are read.
            long timeUntilNow_ms = System.currentTimeMillis() - params[0];
            long timeUntilNow_s = timeUntilNow_ms / 1000;
            sql = " AND exec_date > " + timeUntilNow_s;
        }

        Cursor cursor = context.getContentResolver().query(
                Workouts.contentUri,
                Workouts.projection,
                "deleted = 0  AND level > 0" + sql,
                null,
                null
        );
        // Without a cursor the trackers are returned empty.
        if (null == cursor) {
            return stats;
        }


        try {
            Workout w;
            while (cursor.moveToNext()) {
                w = v.workoutFromRow(cursor, false);
                stats.summary.addActivity(w);

                // level_stat
                if (null != stats.levelSummary) {
                    stats.levelSummary.addActivity(w);
                }
            }

        } catch (Exception ex) {
            // A failing row ends the loop; the trackers keep the rows added before it and are
            // still returned.
            Log.w("app-CSOT", "statsOverview failed " + ex);
        } finally {
            // the cursor must be closed after everything is processed
            cursor.close();
        }
        return stats;
    }


    public static class StatsOverview {
        public TrendTracker summary;
        public GoalTracker levelSummary;
    }
}
