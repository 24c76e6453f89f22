/*
 * Timer task that posts the activity's updateRunnable to the UI thread on each run, because a
 * TimerTask runs on the Timer's background thread.
 */
package app.mapsforge;

import com.goebl.myworkouts.mapsforge.FullScreenMapActivity;

import java.util.TimerTask;

public class MapRefreshTask extends TimerTask {
    public final FullScreenMapActivity activity;

    public MapRefreshTask(FullScreenMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity.updateRunnable);
    }
}
