/*
 * Background job that points every workout type using the deleted sensor profile id back to
 * profile 1.
 */
package com.goebl.myworkouts.types;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.provider.WorkoutProvider;

/**
 * Resets the sensor profile of workout types that used a deleted sensor profile.
 */
public class UpdateQuasaLixIntentService extends JobIntentService {

    @Override public void onHandleWork(Intent intent) {
        int profileId = intent.getIntExtra("deleteSensorProfileId", -1);
        // A missing extra yields -1; ids 0 and 1 are rejected as well, since resetting profile 1
        // to itself would change nothing.
        if (profileId <= 1) {
            Log.e("goebl-UWTIS", "wrong param for profileId: " + profileId);
        } else {
            ContentValues values = new ContentValues(1);
            values.put("sensor_profile_id", 1);
            getContentResolver().update(WorkoutProvider.WoTypes.contentUri, values, "sensor_profile_id=?",
                    new String[]{String.valueOf(profileId)});
        }
    }

}
