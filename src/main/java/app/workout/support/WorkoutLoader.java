/*
 * Loads one workout by id through the ContentResolver and keeps the last result in one shared
 * cache slot. A call with the cached workout's id returns that same object without a query, so
 * changes a caller makes to it are seen by later callers. Any other id replaces the slot.
 */
package app.workout.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

public class WorkoutLoader {

    private static final String LOG_TAG = "acme-DAO";

    public static final WorkoutLoader instance = new WorkoutLoader();

    public Workout cachedWorkout;

    public Workout loadWorkout(long id) {
        if (cachedWorkout == null || id != cachedWorkout.id) {
            Context context = MyWorkoutsApp.getAppContext();

            Workout workout = null;
            Uri woUri = WorkoutDao.workoutUri(id);

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    woUri,
                    WorkoutProvider.Workouts.fullProjection,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                workout = v.workoutFromRow(cursor, true);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Log.e(LOG_TAG, "workout not found: " + id);
            }

            // A missing row stores null, so the next call for that id queries again instead of
            // returning a cached miss.
            cachedWorkout = workout;
        }

        return cachedWorkout;
    }

}
