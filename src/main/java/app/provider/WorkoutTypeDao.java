/*
 * Looks up and updates workout-type rows through a ContentResolver. Rows become ColorPreset
 * objects via v.workoutTypeFromRow, and presets are turned back into values via
 * v.workoutTypeValues. Both lookups return the first matching row or null and close the cursor in
 * a finally block, even on return.
 */
package app.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.data.ColorPreset;
import app.provider.WorkoutProvider.WoTypes;

import i.v.v;

public class WorkoutTypeDao {

    public final ContentResolver resolver;
    public final boolean pseudoSync;


    public WorkoutTypeDao(ContentResolver resolver)
    {
        this.resolver = resolver;
        this.pseudoSync = false;
    }

    public ColorPreset findByAbbr(String abbr)
    {
        // An abbreviation rejected by v.isEmpty returns null without running a query.
        if (v.isEmpty(abbr)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(WoTypes.contentUri, WoTypes.projection, "abbr=?", new String[]{abbr}, null);
            if (cursor != null && cursor.moveToNext()) {
                return v.workoutTypeFromRow(cursor);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    public ColorPreset findByUri(Uri uri)
    {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, WoTypes.projection, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return v.workoutTypeFromRow(cursor);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    public boolean update(ColorPreset p)
    {
        final ContentValues values = v.workoutTypeValues(p);
        if (pseudoSync) values.put("_pseudo_sync_mode", Boolean.TRUE);
        // The row is addressed by p.sequence appended to the types URI. Success means exactly one
        // row changed.
        final int rowCount = resolver.update(ContentUris.withAppendedId(WoTypes.contentUriSlash, p.sequence), values, null, null);
        if (rowCount != 1) {
            Log.w("jdoe-TDAO", "update failed; rowCount=" + rowCount + " (should be 1)");
            return false;
        }
        return true;
    }
}
