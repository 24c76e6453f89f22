/*
 * Job service whose handler and static flush method both do nothing.
 */
package com.goebl.myworkouts.service;

import android.content.Intent;

import androidx.core.app.JobIntentService;

public class SavePreferenceChangesIntentService extends JobIntentService {

    public static void flushPreferenceChanges() {
    }

    @Override
    public void onHandleWork(Intent intent) {
    }
}
