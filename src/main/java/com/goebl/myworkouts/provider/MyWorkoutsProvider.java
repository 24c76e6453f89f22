/*
 * Serves workouts and workout types from a local SQLite database through the Android content
 * provider interface. WorkoutProvider.match turns each URI into one of four codes: 1 for the
 * workout list, 2 for one workout, 3 for the type list and 4 for one type. Each of query, insert,
 * update, delete and getType switches on that code to pick the table and, for single items, an _id
 * filter taken from the second path segment. The nested DatabaseHelper creates the schema, seeds
 * the type table from the quasaLix string arrays and migrates older databases one step at a time.
 * Writes call notifyChange so that cursors registered by query see the change, and insert and
 * update read a pseudo column that decides whether the change is flagged for network sync.
 */
package com.goebl.myworkouts.provider;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.device.ObjectIds;
import app.provider.WorkoutProvider;
import app.workout.support.ZoneResourceIds;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.goebl.myworkouts.service.RecalcWorkoutsIntentService;

import androidx.core.app.JobIntentService;
import i.v.v;

import java.util.Map;

import org.myworkouts.R;

public class MyWorkoutsProvider extends ContentProvider {

    /**
     * Set in onCreate and used by every query, insert, update and delete call, so those calls
     * depend on onCreate having run first.
     */
    public DatabaseHelper dbHelper;

    /**
     * The same map object WorkoutProvider holds, not a copy; query hands it to SQLiteQueryBuilder
     * so requested column names are translated through it.
     */
    public static final Map<String, String> projectionMap = WorkoutProvider.projectionMap;

    /**
     * Pairs the FIT sport and sub-sport for one entry of quasaLixFit.
     */
    public static class SportSpec {
        public Sport sport;
        public SubSport subSport;
    }

    /**
     * Owns the database file and its schema version; SQLiteOpenHelper calls onCreate for a fresh
     * file and onUpgrade when the stored version is lower than the one passed here.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        public final Context context;

        public DatabaseHelper(final Context context) {
            // Version 20 is the highest step handled in onUpgrade; raising it without adding a
            // matching step leaves existing databases unchanged apart from the version number.
            super(context, "myworkouts.db", null, 20);
            this.context = context;
        }

        /**
         * Builds both tables on a fresh database and seeds wo_type with one row per quasaLix
         * entry, so the type list is never empty after first start.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE wo_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, abbr TEXT UNIQUE, " +
                    "name TEXT, color TEXT, favorite INTEGER, fit_sport INTEGER, fit_sub_sport INTEGER, " +
                    "sensor_profile_id INTEGER, google_fit_sport TEXT);");
            // default workout types
            final String[] wotArr = context.getResources().getStringArray(R.array.quasaLix);
            // sportSpecArr and googleFitSports are indexed with i below, so a shorter array ends
            // the loop with an ArrayIndexOutOfBoundsException inside table creation.
            final SportSpec[] sportSpecArr = loadQuasaLix(context);
            final String[] googleFitSports = loadGoogleFitSports(context);
            // quasaLix, quasaLixFit and quasaLixGoogleFit are read by the same index.
            // The other two arrays must be at least as long as quasaLix and in the same order.
            for (int i = 0; i < wotArr.length; i++) {
                // Colors cycle through zoneTextIds. With 5 colors, entry 7 would get "idx:2".
                final int colorIndex = i % ZoneResourceIds.zoneTextIds.length;
                // Splits on a pipe with any spaces around it, so "A | B" gives ["A", "B"]; an
                // entry without a pipe has no split[1] and throws on the name lookup.
                final String[] split = wotArr[i].split(" *\\| *");
                final SportSpec sportSpec = sportSpecArr[i];
                final String googleFitSport = googleFitSports[i];
                final String abbr = split[0].trim();
                final String name = split[1].trim();
                final ContentValues cv = new ContentValues();
                cv.put("abbr", abbr);
                cv.put("name", name);
                cv.put("color", "idx:" + colorIndex);
                cv.put("favorite", 0);
                // Stores the numeric FIT codes from getValue rather than enum names, which is what
                // onUpgrade step 9 writes as well.
                cv.put("fit_sport", sportSpec.sport.getValue());
                cv.put("fit_sub_sport", sportSpec.subSport.getValue());
                // New types start on sensor profile 1, the same default that upgrade step 11 gives
                // to existing rows.
                cv.put("sensor_profile_id", 1);
                cv.put("google_fit_sport", googleFitSport);
                db.insert("wo_type", null, cv);
            }
            db.execSQL("CREATE TABLE workout (_id INTEGER PRIMARY KEY AUTOINCREMENT, ext_id TEXT UNIQUE, last_update INTEGER, last_sync INTEGER, deleted INTEGER, exec_date INTEGER, duration INTEGER, distanceOverride INTEGER, inclineOverride INTEGER, level INTEGER, type TEXT, hr_avg INTEGER, note TEXT, entry_type INTEGER, lat6 INTEGER, lon6 INTEGER, lat6_min INTEGER, lon6_min INTEGER, lat6_max INTEGER, lon6_max INTEGER, extra_json TEXT, overview_json TEXT, data_storage TEXT, data BLOB);");
            // This descending index on exec_date backs the default "exec_date DESC" order that
            // query uses for the workout list.
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_workout_exec_date ON workout (exec_date DESC);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_workout_ext_id ON workout (ext_id ASC);");
        }

        /**
         * Defers to SQLiteOpenHelper, whose default refuses a downgrade by throwing, so opening a
         * database written by a newer schema fails instead of reusing it.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            super.onDowngrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Each block below runs when the stored version is older than its step, so a database
            // at version 4 runs steps 5, 7, 8, 9, 11, 12, 15, 19 and 20 in that order; the order
            // matters because later steps use columns added by earlier ones.
            Log.w("goebl-Prv", "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Update 3
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE workout ADD COLUMN last_sync INTEGER");
                // Existing rows get 0 instead of NULL, the same value insert fills in for new
                // workouts.
                db.execSQL("UPDATE workout SET last_sync = 0");
                Log.w("goebl-Prv", "Update 3 successful");
            }
            // Update 5
            if (oldVersion < 5) {
                v.initMachineId();
                final String newId = ObjectIds.nextId().substring(0, 21);
                db.execSQL("UPDATE workout SET ext_id = '" + newId + "' || substr('0000' || _id, -4, 4)");
                Log.w("goebl-Prv", "Update 5 successful");
            }
            // Update 7
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE workout ADD COLUMN extra_json TEXT");
                Log.w("goebl-Prv", "Update 7 successful");
            }
            // Update 8
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE wo_type ADD COLUMN favorite INTEGER");
                db.execSQL("UPDATE wo_type SET favorite=0");
                // A type that at least one workout already references through its type column
                // starts as a favorite, which places it first under the default type order in
                // query.
                db.execSQL("UPDATE wo_type SET favorite=1 WHERE abbr IN (SELECT DISTINCT type FROM workout)");
                Log.w("goebl-Prv", "Update 8 successful");
            }
            // Update 9
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE wo_type ADD COLUMN fit_sport INTEGER");
                db.execSQL("ALTER TABLE wo_type ADD COLUMN fit_sub_sport INTEGER");
                // Rows first get 0/0 so that types missing from quasaLix, such as ones the user
                // added, still have a value; the loop then overwrites the values for each known
                // abbreviation.
                db.execSQL("UPDATE wo_type SET fit_sport=0, fit_sub_sport=0");
                final String[] wotArr = context.getResources().getStringArray(R.array.quasaLix);
                final SportSpec[] sportSpecArr = loadQuasaLix(context);
                for (int i = 0; i < wotArr.length; ++i) {
                    final String[] split = wotArr[i].split(" *\\| *");
                    final SportSpec sportSpec = sportSpecArr[i];
                    final String abbr = split[0].trim();
                    StringBuilder stringBuilder = new StringBuilder("UPDATE wo_type SET fit_sport=");
                    stringBuilder.append(sportSpec.sport.getValue());
                    stringBuilder.append(", ");
                    stringBuilder.append("fit_sub_sport");
                    stringBuilder.append("=");
                    stringBuilder.append(sportSpec.subSport.getValue());
                    stringBuilder.append(" WHERE ");
                    stringBuilder.append("abbr");
                    stringBuilder.append("='");
                    stringBuilder.append(abbr);
                    stringBuilder.append("'");
                    String str = stringBuilder.toString();
                    db.execSQL(str);
                }
                Log.w("goebl-Prv", "Update 9 successful");
            }
            // Update 11
            if (oldVersion < 11) {
                db.execSQL("ALTER TABLE wo_type ADD COLUMN sensor_profile_id INTEGER");
                db.execSQL("UPDATE wo_type SET sensor_profile_id=1");
                Log.w("goebl-Prv", "Update 11 successful");
            }
            // Update 12
            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE wo_type ADD COLUMN google_fit_sport TEXT");
                // As in step 9, every row defaults to 'other' first, and the loop sets the mapped
                // value only where the abbreviation matches a quasaLix entry.
                db.execSQL("UPDATE wo_type SET google_fit_sport='other'");
                final String[] wotArr = context.getResources().getStringArray(R.array.quasaLix);
                final String[] googleFitSports = loadGoogleFitSports(context);
                for (int i = 0; i < wotArr.length; i++) {
                    final String[] split = wotArr[i].split(" *\\| *");
                    final String googleFitSport = googleFitSports[i];
                    final String abbr = split[0].trim();
                    db.execSQL("UPDATE wo_type SET google_fit_sport='" + googleFitSport + "' WHERE abbr='" + abbr + "'");
                }
                Log.w("goebl-Prv", "Update 12 successful");
            }
            // Update 15
            if (oldVersion < 15) {
                final Context c = context;
                // deleteNotificationChannel exists only from API 26, so older devices skip this
                // step; any failure is logged and does not abort the remaining upgrade steps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        final NotificationManager notificationMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationMgr != null) {
                            notificationMgr.deleteNotificationChannel("org.myworkouts_channel");
                        } else {
                            Log.w("goebl-NtfUtl", "notificationMgr null!");
                        }
                    } catch (Exception e) {
                        Log.e("goebl-NtfUtl", "unable to delete deprecated channel id");
                    }
                }
            }
            // Update 19
            boolean needsDurationCorrection = false;
            if (oldVersion < 19) {
                db.execSQL("ALTER TABLE workout ADD COLUMN entry_type INTEGER");
                db.execSQL(new StringBuilder("ALTER TABLE workout ADD COLUMN ").append("distanceOverride").append(" INTEGER").toString());
                db.execSQL(new StringBuilder("ALTER TABLE workout ADD COLUMN ").append("inclineOverride").append(" INTEGER").toString());
                db.execSQL("ALTER TABLE workout ADD COLUMN lat6 INTEGER");
                db.execSQL("ALTER TABLE workout ADD COLUMN lon6 INTEGER");
                db.execSQL("ALTER TABLE workout ADD COLUMN lat6_min INTEGER");
                db.execSQL("ALTER TABLE workout ADD COLUMN lon6_min INTEGER");
                db.execSQL("ALTER TABLE workout ADD COLUMN lat6_max INTEGER");
                db.execSQL("ALTER TABLE workout ADD COLUMN lon6_max INTEGER");
                db.execSQL("UPDATE workout SET entry_type = 0");
                // Rows are classified by their type text: 'GPX' becomes 1, 'TAF' becomes 2 and
                // everything else stays 0.
                db.execSQL("UPDATE workout SET entry_type = 1 WHERE type = 'GPX'");
                db.execSQL("UPDATE workout SET entry_type = 2 WHERE type = 'TAF'");
                needsDurationCorrection = true;
                Log.w("goebl-Prv", "Update 19 successful, triggering delayed recalc service");
            }
            // Update 20 - trigger the delayed recalc service
            if (oldVersion < 20) {
                // Any upgrade from below 20 queues a recalculation; because oldVersion < 19
                // implies oldVersion < 20, step 19 always reaches this block.
                final Intent wsIntent = new Intent(context, RecalcWorkoutsIntentService.class);
                wsIntent.putExtra("PARAM_OIMD", true);
                wsIntent.putExtra("PARAM_DMFS", true);
                wsIntent.putExtra("PARAM_CORRECT_DURATION", needsDurationCorrection);

                wsIntent.putExtra("delay", 2000L);
                // JobIntentService requires the same job id for every enqueue of a given service
                // class, so 21044 must stay the same wherever RecalcWorkoutsIntentService is
                // enqueued.
                JobIntentService.enqueueWork(context, RecalcWorkoutsIntentService.class, 21044, wsIntent);
            }
            // from version 10000 on: drop and recreate all tables
            if (newVersion < 10000) {
                return;
            }
            Log.w("goebl-Prv", "Upgrading database will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS workout");
            db.execSQL("DROP TABLE IF EXISTS wo_type");
            onCreate(db);
        }

    }

    /**
     * Returns the number of rows removed, and for the single-item codes it deletes at most the row
     * whose _id is in the URI.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        int count;
        String finalWhere;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (WorkoutProvider.match(uri)) {
            case 1: { // workouts
                count = db.delete("workout", where, whereArgs);
                break;
            }
            case 2: { // single workout
                finalWhere = new StringBuilder("_id = ").append(uri.getPathSegments().get(1)).toString();
                if (where != null) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }
                count = db.delete("workout", finalWhere, whereArgs);
                break;
            }
            case 3: { // workout types
                count = db.delete("wo_type", where, whereArgs);
                break;
            }
            case 4: { // single workout type
                finalWhere = new StringBuilder("_id = ").append(uri.getPathSegments().get(1)).toString();
                if (where != null) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }
                count = db.delete("wo_type", finalWhere, whereArgs);
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Notifies with sync disabled, unlike insert and update, which ignore the pseudo sync flag
        // for deletes.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Gives the dir MIME type for the list codes 1 and 3 and the item type for the single codes 2
     * and 4; any other URI throws.
     */
    @Override
    public String getType(final Uri uri) {
        switch (WorkoutProvider.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.org.myworkouts.provider.workout";

            case 2:
                return "vnd.android.cursor.item/vnd.org.myworkouts.provider.workout";

            case 3:
                return "vnd.android.cursor.dir/vnd.org.myworkouts.provider.wo_type";

            case 4:
                return "vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Reads and removes the _pseudo_sync_mode entry so it is never written as a column; because
     * values is changed in place, the caller's ContentValues loses that key too.
     */
    public final boolean extractSyncMode(final ContentValues values) {
        boolean res = false;
        if (values.containsKey("_pseudo_sync_mode")) {
            res = values.getAsBoolean("_pseudo_sync_mode");
            values.remove("_pseudo_sync_mode");
        }
        return res;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        Long now;
        ContentValues values;
        long rowId;
        Uri objectUri;

        if (initialValues == null) {
            throw new IllegalArgumentException("initialValues must not be null");
        }

        // Extracted before the copy below, so the pseudo key never reaches the copied values that
        // are inserted.
        final boolean syncMode = extractSyncMode(initialValues);

        // Only the list codes 1 and 3 accept inserts; item URIs (codes 2 and 4) fall to the
        // default case and throw.
        switch (WorkoutProvider.match(uri)) {
            case 1: { // workouts
                // Fill in defaults for missing fields
                values = new ContentValues(initialValues);

                // Seconds, not milliseconds: 5,250 ms becomes 5, and the same seconds value fills
                // both exec_date and last_update when they are missing.
                now = System.currentTimeMillis() / 1000;

                if (values.containsKey("note") == false) {
                    values.put("note", "");
                }
                if (values.containsKey("exec_date") == false) {
                    values.put("exec_date", now);
                }
                if (values.containsKey("last_update") == false) {
                    values.put("last_update", now);
                }
                if (values.containsKey("last_sync") == false) {
                    values.put("last_sync", 0);
                }
                if (values.containsKey("ext_id") == false) {
                    values.put("ext_id", ObjectIds.nextId());
                }
                if (values.containsKey("deleted") == false) {
                    values.put("deleted", 0);
                }

                // Because note always has a value here, the "note" null-column hack only matters
                // for SQLite's empty-row rule; insert returns -1 on failure, which skips the
                // return and ends in the SQLException below.
                rowId = dbHelper.getWritableDatabase().insert("workout", "note", values);
                if (rowId > 0) {
                    objectUri = ContentUris.withAppendedId(WorkoutProvider.Workouts.contentUriSlash, rowId);
                    // With syncMode true the change is flagged with syncToNetwork false, so writes
                    // the caller marks as sync-mode do not ask for another sync.
                    getContext().getContentResolver().notifyChange(objectUri, null, !syncMode);
                    return objectUri;
                }
                break;
            }
            case 3: { // workout types
                // Fill in defaults for missing fields
                values = new ContentValues(initialValues);

                if (!values.containsKey("name")) {
                    values.put("name", "");
                }

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                rowId = db.insert("wo_type", "name", values);
                if (rowId > 0) {
                    objectUri = ContentUris.withAppendedId(WorkoutProvider.WoTypes.contentUriSlash, rowId);
                    getContext().getContentResolver().notifyChange(objectUri, null, !syncMode);
                    return objectUri;
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Parses each quasaLixFit entry as "SPORT | SUBSPORT" into FIT enums, using the same pipe
     * split as the quasaLix entries, and returns one SportSpec per entry in the same order.
     */
    public static SportSpec[] loadQuasaLix(final Context c) {
        final String[] quasaLixFit = c.getResources().getStringArray(R.array.quasaLixFit);
        final SportSpec[] res = new SportSpec[quasaLixFit.length];
        for (int i = 0; i < quasaLixFit.length; i++) {
            final String wt = quasaLixFit[i];
            final String[] split = wt.split(" *\\| *");
            final String sportStr = split[0].trim();
            final String subSportStr = split[1].trim();
            final SportSpec spec = new SportSpec();
            try {
                // valueOf needs the exact enum constant name; an unknown or misspelled name is
                // logged and mapped to GENERIC instead of failing the whole load.
                spec.sport = Sport.valueOf(sportStr);
            } catch (Exception e) {
                Log.w("goebl-Prv", "unrecognized sport: '" + sportStr + "'");
                spec.sport = Sport.GENERIC;
            }
            try {
                spec.subSport = SubSport.valueOf(subSportStr);
            } catch (Exception e) {
                Log.w("goebl-Prv", "unrecognized subSport: '" + subSportStr + "'");
                spec.subSport = SubSport.GENERIC;
            }
            res[i] = spec;
        }
        return res;
    }

    /**
     * This must have the same length and order as quasaLix, because callers index both arrays
     * with one index.
     */
    public static String[] loadGoogleFitSports(final Context c) {
        return c.getResources().getStringArray(R.array.quasaLixGoogleFit);
    }

    @Override
    public boolean onCreate() {
        // Opening the database is deferred: the helper creates or upgrades the file only on the
        // first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Column names in projection pass through projectionMap, so a name missing from the map
        // makes the query throw instead of reaching SQLite.
        qb.setProjectionMap(projectionMap);

        String orderBy;
        switch (WorkoutProvider.match(uri)) {
            case 1: { // workouts
                qb.setTables("workout");
                if (TextUtils.isEmpty(sortOrder)) {
                    // An empty or null sort order falls back to newest first, which the
                    // ix_workout_exec_date index supports.
                    orderBy = "exec_date DESC";
                } else {
                    orderBy = sortOrder;
                }

                break;
            }

            case 2: { // single workout
                qb.setTables("workout");
                // The _id condition is added alongside the caller's selection, so both must match;
                // the single-item codes keep the caller's sortOrder, which may be null.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = sortOrder;
                break;
            }
            case 3: { // workout types
                qb.setTables("wo_type");
                if (TextUtils.isEmpty(sortOrder)) {
                    // Favorites come first, and within each group types are sorted by name.
                    orderBy = "favorite DESC, name ASC";
                } else {
                    orderBy = sortOrder;
                }

                break;
            }

            case 4: { // single workout type
                qb.setTables("wo_type");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = sortOrder;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No GROUP BY or HAVING is used; the ORDER BY chosen above is passed as the last argument.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        int count;
        String finalWhere;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Called before the URI is checked, so the pseudo key is stripped from the caller's values
        // even when the URI is rejected.
        final boolean syncMode = extractSyncMode(values);

        switch (WorkoutProvider.match(uri)) {
            case 1: { // workouts
                count = db.update("workout", values, where, whereArgs);
                break;
            }
            case 2: { // single workout
                // Uses the same _id-plus-parenthesized-where pattern as delete, limiting the
                // update to the row named in the path.
                finalWhere = "_id = " + uri.getPathSegments().get(1);
                if (where != null) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }
                count = db.update("workout", values, finalWhere, whereArgs);
                break;
            }
            case 3: { // workout types
                count = db.update("wo_type", values, where, whereArgs);
                break;
            }
            case 4: { // single workout type
                finalWhere = "_id = " + uri.getPathSegments().get(1);
                if (where != null) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }
                count = db.update("wo_type", values, finalWhere, whereArgs);
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Unlike insert, this notifies the request URI itself, and the network sync flag is the
        // opposite of the extracted pseudo sync mode.
        getContext().getContentResolver().notifyChange(uri, null, !syncMode);
        return count;
    }

}
