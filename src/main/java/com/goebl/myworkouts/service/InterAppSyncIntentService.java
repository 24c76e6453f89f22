/*
 * Runs one synchronisation with another app's provider on the job's background thread, taking the
 * other package and direction from intent extras, then reports success or failure as a toast
 * posted to the main thread and as an event-log entry.
 */
package com.goebl.myworkouts.service;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import app.log.EventLog;
import app.sync.ProviderSyncEngine;

import androidx.core.app.JobIntentService;

import org.myworkouts.R;

public class InterAppSyncIntentService extends JobIntentService {
    public Handler handler;

    @Override
    public void onHandleWork(Intent intent) {
        EventLog.Level level = EventLog.Level.INFO;
        handler = new Handler(getMainLooper());

        String otherPackageName = intent.getStringExtra("PARAM_OTHER_APP_ID");
        // Direction defaults to 3 when the extra is missing; ProviderSyncEngine interprets the
        // value.
        int direction = intent.getIntExtra("PARAM_DIRECTION", 3);

        ProviderSyncEngine engine = new ProviderSyncEngine(this, otherPackageName, direction);

        try {
            engine.synchronize();
            String msg = getString(R.string.toast_inter_app_sync_succeeded);
            handler.post(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
            EventLog.DEFAULT.log(level, msg);
        } catch (Exception e) {
            // The failure text includes the exception message, which can be null.
            String msg = getString(R.string.toast_inter_app_sync_failed, e.getMessage());
            level = EventLog.Level.ERROR;
            handler.post(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
            EventLog.DEFAULT.log(level, msg);
        }
    }
}
