/*
 * Loads every workout type on a background thread into a map keyed by abbreviation. doInBackground
 * ignores its params and returns an empty map when there is no context or the owning Activity is
 * reported dead. Otherwise it reads all rows of the types table.
 */
package app.provider;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.data.ColorPreset;
import app.device.DeviceInfo;

import i.v.v;

import java.util.HashMap;
import java.util.Map;

public class WorkoutTypeLoader extends AsyncTask<String, Void, Map<String, ColorPreset>> {

    public final Context context;


    public WorkoutTypeLoader(Context context) {
        super();
        this.context = context;
    }


    public void deliverResult(Map<String, ColorPreset> result) {
        super.onPostExecute(result);
    }

    @Override
    public Map<String, ColorPreset> doInBackground(String[] params)
    {
        HashMap<String, ColorPreset> map = new HashMap<String, ColorPreset>();

        Uri baseUri = WorkoutProvider.WoTypes.contentUri;
        if (context == null) {
            return map;
        }
        if (context instanceof Activity && DeviceInfo.isActivityDead((Activity) context)) {
            return map;
        }

        Cursor cursor = context.getContentResolver().query(baseUri, WorkoutProvider.WoTypes.projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ColorPreset preset = v.workoutTypeFromRow(cursor);
                // If two rows share an abbreviation, the row read last replaces the earlier one.
                map.put(preset.abbr, preset);
            }
            cursor.close();
        }
        return map;
    }
}
