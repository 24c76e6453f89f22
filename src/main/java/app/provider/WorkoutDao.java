/*
 * Reads and writes workout rows through a ContentResolver against the provider's workout URIs.
 * Insert and update build their values with v.workoutValues. When pseudoSync is set, insert,
 * update and markAsDeleted add the _pseudo_sync_mode flag; updateExtra does not. Deletion has two
 * forms: delete removes the row, while markAsDeleted removes a never-synced workout outright and
 * otherwise keeps a row flagged as deleted with its payload cleared.
 */
package app.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import app.data.Workout;
import app.data.WorkoutJson;
import app.device.ObjectIds;
import app.provider.WorkoutProvider.Workouts;

import i.v.v;

import org.json.JSONObject;

public class WorkoutDao {

    /**
     * Only the row id is needed to answer findIdByExtId.
     */
    public static final String[] idProjection = new String[] {
            BaseColumns._ID
    };

    public final ContentResolver resolver;
    public final boolean pseudoSync;

    public WorkoutDao(ContentResolver resolver)
    {
        this.resolver = resolver;
        this.pseudoSync = false;
    }

    public WorkoutDao(ContentResolver resolver, boolean pseudoSync)
    {
        this.resolver = resolver;
        this.pseudoSync = pseudoSync;
    }

    public static Uri workoutUri(long id)
    {
        return ContentUris.withAppendedId(Workouts.contentUriSlash, id);
    }

    public static long idFromUri(Uri workoutUri) {
        // For a workout URI ending in workouts/42 the segments are workouts and 42, which gives
        // 42. A URI without a second segment throws instead.
        return Long.parseLong(workoutUri.getPathSegments().get(1)); // [0]=workouts, [1]=<id>
    }

    /** Returns 0 if no workout with that extId exists or extId is empty. */
    public long findIdByExtId(String extId)
    {
        if (v.isEmpty(extId)) {
            Log.w("jdoe-DAO", "gIBEI n");
            return 0;
        }

        long id = 0;

        // If several rows share the ext_id, only the first returned row is used.
        final Cursor cursor = resolver.query(Workouts.contentUri, idProjection, "ext_id=?", new String[] { extId }, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                id = cursor.getLong(0);
            cursor.close();
        }

        return id;
    }


    public boolean hasLocation(long id)
    {
        Cursor cursor = resolver.query(workoutUri(id), Workouts.gpsProjection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Columns 1 and 2 of gpsProjection are lat6 and lon6, and a location counts only
                // when both are non-null.
                boolean present = !cursor.isNull(1) && !cursor.isNull(2);
                cursor.close();
                return present;
            }
            cursor.close();
        }
        Log.e("jdoe-DAO", "workout not found: "+id);
        return false;
    }


    public Uri insert(Workout wo)
    {
        // A missing timestamp is filled in rather than rejected, and the caller's workout object
        // itself is changed.
        if (wo.lastUpdated <= 0) {
            Log.w("jdoe-DAO", "insert: lastUpd not set!");
            wo.lastUpdated = v.lastUpdatedNow();
        }

        // A null extId gets a fresh id, so every inserted row can later be found with
        // findIdByExtId.
        if (wo.extId == null) {
            wo.extId = ObjectIds.nextId();
        }

        final ContentValues values = v.workoutValues(wo);
        if (pseudoSync) values.put("_pseudo_sync_mode", Boolean.TRUE);

        final Uri uri;
        try {
            // Any exception from the provider is logged and turned into a null return.
            uri = resolver.insert(Workouts.contentUri, values);
        }
        catch (Exception ex) {
            Log.w("jdoe-DAO", "insert failed; contentResolver: " + ex);
            return null;
        }

        // The new row id is written back into the caller's workout, narrowed to int.
        wo.id = (int) idFromUri(uri);
        return uri;
    }


    public Workout findById(long id, boolean everything)
    {
        final Cursor cursor = resolver.query(
                workoutUri(id),
                everything ? Workouts.fullProjection : Workouts.projection,
                null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The finally block still closes the cursor after this return. A null cursor
                    // or no row falls through to the log and null.
                    return v.workoutFromRow(cursor, everything);
                }
            } finally {
                cursor.close();
            }
        }

        Log.e("jdoe-DAO", "workout not found: "+id);
        return null;
    }

    /** returns 'true' if the one record actually got deleted */
    public boolean delete(long id)
    {
        // Success means exactly one row was removed; zero or several count as failure.
        int rows = resolver.delete(workoutUri(id), null, null);
        if (1 != rows) {
            Log.w("jdoe-DAO", "remove failed; record not deleted; id="+id);
            return false;
        }
        return true;
    }

    /** returns 'true' if the workout got flagged as deleted, or was removed completely */
    public boolean markAsDeleted(long id)
    {
        final Workout workout = findById(id, false);
        if (workout == null) {
            Log.w("jdoe-DAO", "remove failed; workout not found");
            return false;
        }

        // A workout that was never synced has nothing remote to tell about its deletion, so the
        // row is removed completely.
        if (v.isNeverSynced(workout)) {
            return delete(id);
        }

        final ContentValues values = new ContentValues();
        // last_update is stored in seconds, not milliseconds. Setting last_sync to 0 marks the
        // tombstone as needing sync.
        values.put("last_update", System.currentTimeMillis() / 1000);
        values.put("last_sync", 0);
        values.put("deleted", 1);
        // The stored payloads are dropped and storage is set to none, so only the deleted flag and
        // metadata remain.
        values.put("data_storage", "NONE");
        values.putNull("data");
        values.putNull("extra_json");
        values.putNull("overview_json");

        if (pseudoSync) values.put("_pseudo_sync_mode", Boolean.TRUE);
        final int rowCount = resolver.update(workoutUri(id), values, null, null);
        if (rowCount != 1) {
            Log.w("jdoe-DAO", "markAsDeleted failed; rowCount=" + rowCount + " (should be 1)");
            return false;
        }
        return true;
    }//markAsDeleted

    public boolean update(Workout workout)
    {
        final ContentValues values = v.workoutValues(workout);
        if (pseudoSync) values.put("_pseudo_sync_mode", Boolean.TRUE);
        final int rowCount = resolver.update(workoutUri(workout.id), values, null, null);
        if (rowCount != 1) {
            Log.w("jdoe-DAO", "update failed; rowCount=" + rowCount + " (should be 1)");
            return false;
        }
        return true;
    }

    /** Updates only the extra data of the workout. */
    public boolean updateExtra(Workout workout)
    {
        final ContentValues values = new ContentValues();
        // Changing the extra data resets last_sync and refreshes last_update (in seconds), marking
        // the row for sync.
        values.put("last_sync", 0L);
        values.put("last_update", System.currentTimeMillis() / 1000);

        final JSONObject extra = WorkoutJson.extraToJson(workout);
        // If extraToJson gives null, extra_json is stored as null.
        values.put("extra_json", extra != null ? extra.toString() : null);

        final int rowCount = resolver.update(workoutUri(workout.id), values, null, null);
        if (rowCount != 1) {
            Log.w("jdoe-DAO", "updateExtra failed; rowCount=" + rowCount + " (should be 1)");
            return false;
        }
        return true;
    }

}
