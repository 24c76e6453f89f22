/*
 * Marks every workout as deleted, as background work. It reads all workout ids from the content
 * provider, closes the cursor, then calls the DAO once per id and counts only the ids the DAO
 * reports as marked. The count is logged and shown in a toast, which is posted to the main thread
 * because onHandleWork runs on a worker thread.
 */
package com.goebl.myworkouts.service;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.log.EventLog;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;

public class DeleteWorkoutsIntentService extends JobIntentService {

    public Handler handler;

    @Override
    public void onHandleWork(Intent intent) {
        handler = new Handler(getMainLooper());
        int numDeleted = 0;
        Uri uri = WorkoutProvider.Workouts.contentUri;
        Cursor cursor = getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        // A null cursor means nothing is deleted, but the zero count is still reported.
        if (cursor == null) {
            numDeleted = 0;
        } else {
            ArrayList<Long> ids = new ArrayList<>();
            // If reading fails partway, the ids read so far are still marked as deleted.
            try {
                while (cursor.moveToNext()) {
                    long u = cursor.getLong(0);
                    ids.add(u);
                }
            } catch (Exception ex) {
                Log.w("fitlog-DWIS", "deleteAll failed " + ex);
            } finally {
                cursor.close();
            }

            WorkoutDao dao = new WorkoutDao(getContentResolver());
            for (long id : ids) {
                if (dao.markAsDeleted(id))
                    ++numDeleted;
            }
        }

        String msg = "Deleted " + numDeleted + " workouts";
        // Toasts must be shown from the main looper, so the toast is posted through the handler.
        handler.post(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
        EventLog.DEFAULT.log(EventLog.Level.INFO, msg);
    }
}
