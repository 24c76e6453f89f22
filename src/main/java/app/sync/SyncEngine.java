/*
 * Holds the shared sync logic: it compares local workouts with another side's workouts by
 * normalized extId and applies the result. getClientChanges and a subclass's own reader each
 * produce a map of SyncChange. diff sorts the two maps into delete, push and pull lists, and
 * deleteLocal, pushChanges and pullChanges act on those lists through a WorkoutDao. syncStartTime,
 * taken at construction, is the last-sync timestamp written to workouts, and writeLocal decides
 * whether that bookkeeping is written at all.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import app.analytics.AnalyticsTracker;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.Workouts;

import i.v.v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SyncEngine {

    public final Context context;

    /**
     * Milliseconds at construction; every workout handled by one engine gets this same last-sync
     * value.
     */
    public long syncStartTime;
    public boolean fullSync;
    public boolean writeLocal;

    /**
     * The order is fixed because readers use indexes 0 to 3 for the id, the extId, the last update
     * in seconds and the deleted flag.
     */
    public static final String[] columns = {
            "_id",
            "ext_id",
            "last_update",
            "deleted"
    };


    /**
     * @param context used to talk with ContentProviders
     */
    public SyncEngine(Context context) {
        this.context = context;
        this.syncStartTime = System.currentTimeMillis();
        this.writeLocal = true; // to be overwritten
    }


    /**
     * Get changed workouts on client.
     */
    public Map<String, SyncChange> getClientChanges() {

        Map<String, SyncChange> clientWorkouts = new HashMap<>();


        String where = null;
        // In incremental mode only rows whose last_sync is still 0 are read.
        if (!fullSync) {
            where = "last_sync = 0";
        }

        Cursor cursor = context.getContentResolver().query(Workouts.contentUri, columns, where, null, null);
        if (null == cursor) {
            Log.w("app-ASync", "getClientChanges -> cursor null!");
            return clientWorkouts;
        }

        SyncChange change;
        try {
            while (cursor.moveToNext()) {
                change = new SyncChange();
                change.localId = cursor.getLong(0);
                change.extId = cursor.getString(1);
                change.lastUpdate = 1000 * cursor.getLong(2);
                change.deleted = cursor.getInt(3) > 0;

                // A row without an extId has no map key, so it is logged and left out of the sync.
                if (change.extId != null) {
                    clientWorkouts.put(normalizeId(change.extId), change);
                } else {
                    Log.w("app-ASync", "workout _id=" + change.localId + " no extId");
                }
            }
        } catch (Exception ex) {
            Log.w("app-ASync", "getClientChanges failed " + ex);
            // Rethrown after logging; the cursor still closes in finally.
            throw ex;
        } finally {
            cursor.close();
        }
        return clientWorkouts;
    }


    public void pullChanges(List<SyncChange> changes) throws RemoteException {
        Workout w;
        WorkoutDao dao = openDao();

        for (SyncChange sc : changes) {

            // For pulls, sc is the other side's entry, so findById receives that side's row id.
            w = findById(sc);
            // Gone from the other side since it was listed; findById has logged it.
            if (w == null) continue;

            if (writeLocal) {
                w.lastSynced = syncStartTime;
            }
            w.dataChanged = true;
            w.loadState = Workout.LoadState.FULL;
            w.updateCompression();

            // An existing local row with the same extId is overwritten by taking its id; otherwise
            // a new row is inserted.
            long localKey = dao.findIdByExtId(sc.extId);
            if (localKey > 0) {
                w.id = localKey;
                dao.update(w);
            } else {
                dao.insert(w);
            }
        }
    }


    protected abstract Workout findById(SyncChange change) throws RemoteException;


    public void pushChanges(List<SyncChange> changes) {

        WorkoutDao dao = openDao();

        int errors = 0;


        for (SyncChange toSave : changes) {

            Workout w = dao.findById(toSave.localId, true);
            // A push needs the workout with its full data; a missing or partly loaded workout is
            // skipped and counted.
            if (w == null || w.loadState != Workout.LoadState.FULL) {
                String msg = new StringBuilder("failed to load workout with data: _id=").append(toSave.localId).toString();
                Log.w("app-ASync", msg);
                // Only the first two failures of one call are sent to analytics; later ones are
                // only logged.
                if (++errors <= 2) {
                    AnalyticsTracker.getInstance().sendException("app-ASync", "syncPushChanges - " + msg);
                }
                continue;
            }


            if (writeLocal) {
                // A workout that has never synced takes the normalized extId from the change.
                if (v.isNeverSynced(w)) {
                    w.extId = normalizeId(toSave.extId);
                }
                w.lastSynced = syncStartTime;
            }
            String extId = w.extId;


            if (writeLocal) {

                // update sync-info in local-DB
                long _id = toSave.localId;
                long timeMillis = syncStartTime;
                ContentValues col = new ContentValues();
                col.put("last_sync", timeMillis);
                col.put("ext_id", extId);


                if (dao.pseudoSync) {
                    col.put("_pseudo_sync_mode", Boolean.TRUE);
                }

                Uri uri = WorkoutDao.workoutUri(_id);

                ContentResolver resolver = dao.resolver;
                int rowCount = resolver.update(uri, col, null, null);
                // An _id URI should match exactly one row; any other count is logged and the loop
                // continues.
                if (rowCount != 1) {
                    String msg = "updateSyncInfo failed; rowCount=" + rowCount + " (should be 1)";
                    Log.w("app-DAO", msg);
                }
            }

        }
    }

    public WorkoutDao openDao() {
        return new WorkoutDao(context.getContentResolver(), true);
    }


    /**
     * Requires a non-null id; an id ending in "_" is cut to its first 24 characters, so it needs
     * at least 24 or substring throws. The result is lowercased: "AbC" becomes "abc", and 24
     * characters plus "_" lose the underscore.
     */
    public String normalizeId(String uuid) {
        if (uuid.endsWith("_")) {
            uuid = uuid.substring(0, 24);
        }
        return uuid.toLowerCase();
    }


    /**
     * Removes every matched entry from the server map, so the caller's map ends up holding only
     * unmatched server entries. Equal lastUpdate values on both sides produce no operation.
     */
    public SyncDiff diff(Map<String, SyncChange> client, Map<String, SyncChange> server) {

        SyncDiff diff = new SyncDiff();
        SyncChange s;
        for (Map.Entry<String, SyncChange> entry : client.entrySet()) {

            // first check entry in client-map
            SyncChange c = entry.getValue();

            // then client is found on server (and check difference)
            s = server.get(entry.getKey());
            if (s != null) {

                // workout has changed on client
                if (c.lastUpdate > s.lastUpdate) {
                    diff.pushList.add(c);
                }

                // workout has changed on server
                else if (c.lastUpdate < s.lastUpdate) {
                    if (s.deleted) {
                        diff.deleteList.add(c);
                    } else {
                        diff.pullList.add(s);
                    }
                }

                // remove from server-remaining entries after calculation
                server.remove(entry.getKey());
            }


            // workout not found on server
            else {
                // Client entries marked deleted also land here and are pushed like any other.
                diff.pushList.add(c);
            }
        }


        // the server map is cleared during loop
        // -> remaining elems in map are not present in client:

        for (SyncChange ch : server.values()) {
            if (ch.deleted) {
                // the server row id is not a local id; deleteLocal resolves it by extId
                ch.localId = 0;
                diff.deleteList.add(ch);
            } else {
                diff.pullList.add(ch);
            }
        }


        return diff;
    }


    /**
     * A localId of 0 or less marks an entry from the other side, so the local id is first looked
     * up by extId.
     */
    public void deleteLocal(List<SyncChange> deleteList) {

        WorkoutDao dao = openDao();

        long _id;
        for (SyncChange change : deleteList) {

            _id = change.localId;

            // try to find local _id from extId
            if (_id <= 0) {
                _id = dao.findIdByExtId(change.extId);
            }
            dao.delete(_id);
        }
    }


    public static class SyncDiff {
        public final List<SyncChange> pushList = new ArrayList<>();
        public final List<SyncChange> pullList = new ArrayList<>();
        public final List<SyncChange> deleteList = new ArrayList<>();

        @Override
        public String toString() {
            return new StringBuilder("Diff{push=").append(pushList)
                    .append(", pull=").append(pullList)
                    .append(", del=").append(deleteList)
                    .append('}')
                    .toString();
        }
    }


    public static class SyncChange {

        /**
         * The local _id for client entries, the other side's row id for server entries, and 0 for
         * server deletions.
         */
        public long localId;
        public String extId;
        /**
         * Milliseconds, converted from the seconds stored in last_update.
         */
        public long lastUpdate;
        public boolean deleted;

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("Change{_id=").append(localId)
                    .append(", extId=").append(extId)
                    .append(", lastUpd=").append(lastUpdate)
                    .append(", deleted=").append(deleted)
                    .append('}');
            return b.toString();
        }
    }


}
