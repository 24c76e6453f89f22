package app.base;

import com.goebl.myworkouts.activities.FullScreenTachoActivity;

import java.util.TimerTask;

/**
 * Timer task that runs the activity's refresh runnable on the UI thread.
 */
public class FullScreenTachoTask extends TimerTask {

    public final FullScreenTachoActivity activity;

    public FullScreenTachoTask(FullScreenTachoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // TimerTask runs on the timer's own thread, so the refresh is posted to the UI thread,
        // where views may be changed.
        activity.runOnUiThread(activity.refreshTask);
    }
}
