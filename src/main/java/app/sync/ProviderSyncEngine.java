/*
 * Runs a two-way sync between the local workout table and the workouts another content provider
 * serves for one account name. synchronize acquires a ContentProviderClient for that account and
 * reads the other side's rows and the local rows into maps keyed by normalized extId. It diffs the
 * maps, trims the diff by mode, then deletes locally, pushes and pulls in that order. findById and
 * getServerChanges use the shared providerClient and uri fields, so they work only while
 * synchronize holds the client, which it releases in finally.
 */
package app.sync;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import app.data.Workout;
import app.log.EventLog;
import app.provider.WorkoutProvider.Workouts;

import i.v.v;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Synchronizes the local workouts with the workouts of another content provider.
 */
public class ProviderSyncEngine extends SyncEngine {

    /**
     * Collection URI of the account, set at the start of synchronize.
     */
    public Uri uri;
    public ContentProviderClient providerClient = null;
    public final String accountName;
    /**
     * Selects which operations survive the diff: 1 keeps only incoming changes, 2 keeps only
     * outgoing ones, and any other value keeps all.
     */
    public final int mode;


    /**
     * @param context       used to talk with ContentProviders
     */
    public ProviderSyncEngine(Context context, String accountName, int mode) {
        super(context);
        this.accountName = accountName;
        this.mode = mode;
        this.fullSync = true; // to be overwritten
        this.writeLocal = false; // to be overwritten
    }


    /**
     * Loads one full workout from the other provider by change.localId; for pulled changes this is
     * the other provider's row id, not a local id. Returns null and logs when the cursor is null
     * or the row is missing.
     */
    @Override
    protected Workout findById(SyncChange change) throws RemoteException {
        Workout w;
        Cursor cursor = providerClient.query(
                ContentUris.withAppendedId(Workouts.itemUriFor(accountName), change.localId),
                Workouts.fullProjection,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            w = v.workoutFromRow(cursor, true);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Log.e("app-IASync", "workout not found: " + change);
            w = null;
        }

        return w;
    }


    /**
     * Get changed workouts on server.
     */
    public final Map<String, SyncChange> getServerChanges() throws RemoteException {
        // A LinkedHashMap keeps the exec_date ascending order of the query; when two rows
        // normalize to the same extId, the later row replaces the earlier one.
        HashMap<String, SyncChange> list = new LinkedHashMap<>();
        SyncChange change;
        Cursor cursor = null;
        final String sortOrder = "exec_date ASC";

        try {

            cursor = providerClient.query(uri, SyncEngine.columns, null, null, sortOrder);
            if (cursor == null) {
                return list;
            }

            cursor.getCount();

            while (cursor.moveToNext()) {
                change = new SyncChange();
                change.localId = cursor.getLong(0);
                change.extId = cursor.getString(1);
                // last_update holds seconds and is turned into milliseconds to compare with local
                // values, so 5 becomes 5000.
                change.lastUpdate = 1000 * cursor.getLong(2);
                change.deleted = cursor.getInt(3) > 0;

                // Rows from the other provider without an extId cannot be matched and are skipped.
                if (change.extId == null) {
                    continue;
                }
                list.put(normalizeId(change.extId), change);
            }


        } finally {
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    // ignored
                }
            }
        }


        return list;
    }


    /**
     * Perform sync.
     */
    public void synchronize() throws RemoteException {
        // Reset so the finally block never releases a client left from an earlier call.
        providerClient = null;

        try {
            uri = Workouts.collectionUriFor(accountName);
            ContentResolver resolver = context.getContentResolver();
            providerClient = resolver.acquireContentProviderClient(uri);
            // Without a client no remote row can be read, so the sync stops here and the finally
            // block has nothing to release.
            if (providerClient == null) {
                throw new IllegalStateException("providerClient=null");
            }

            // get all server-workouts
            Map<String, SyncChange> server = getServerChanges();

            // get all client-workouts
            Map<String, SyncChange> client = getClientChanges();

            // merge and diff and move stuff on server (and on client)
            SyncDiff diff = diff(client, server);

            // handle mobile-reduced-data mode
            switch (mode) {
                // Example: with mode 1 and a diff of 2 deletes, 3 pushes and 4 pulls, only the 2
                // deletes and the 4 pulls are applied.
                default:
                    // all op's
                    break;
                case 1: // in only
                    diff.pushList.clear();
                    break;
                case 2: // out only
                    diff.deleteList.clear();
                    diff.pullList.clear();
                    break;
            }


            String msg = "Synchronize: " + diff.deleteList.size() + " to delete locally, " +
                    diff.pushList.size() + " to export, "
                    + diff.pullList.size() + " to import";
            EventLog.DEFAULT.log(EventLog.Level.INFO, msg);

            // delete-local
            if (!diff.deleteList.isEmpty()) {
                deleteLocal(diff.deleteList);
            }

            // push-changes
            if (!diff.pushList.isEmpty()) {
                pushChanges(diff.pushList);
            }

            // pull-changes
            if (!diff.pullList.isEmpty()) {
                pullChanges(diff.pullList);
            }

        } catch (Exception e) {
            Log.w("app-IASync", "sync failed; e=" + e, e);
            // Logged, then rethrown unchanged so the caller still sees the failure.
            throw e;
        } finally {
            if (providerClient != null) {
                providerClient.release();
            }
        }
    }

}
