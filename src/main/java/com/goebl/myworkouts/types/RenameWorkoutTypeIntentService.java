/*
 * Background job that sets type to abbrNew in every workout whose type equals abbrOld, stamping
 * last_update with the current time.
 */
package com.goebl.myworkouts.types;

import android.content.ContentValues;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.provider.WorkoutProvider;

/**
 * Rename workout type in existing workouts.
 */
public class RenameWorkoutTypeIntentService extends JobIntentService {

    @Override public void onHandleWork(Intent intent) {
        String abbrOld = intent.getStringExtra("abbrOld");
        String abbrNew = intent.getStringExtra("abbrNew");
        ContentValues values = new ContentValues(1);
        values.put("type", abbrNew);
        // Stored in whole seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
        values.put("last_update", System.currentTimeMillis() / 1000);
        getContentResolver().update(WorkoutProvider.Workouts.contentUri, values, "type=?",
                new String[]{abbrOld});
    }

}
