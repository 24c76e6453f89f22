/*
 * Turns content-change callbacks into events on the default EventBus. ChangeObserver passes each
 * changed URI through WorkoutProvider.match. Codes 1 and 2 post a WorkoutChanged and any other
 * code posts a TypeChanged, while a callback without a URI posts WorkoutChanged twice, with codes
 * 1 and 3. Each event records only the time it was created.
 */
package app.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

public class WorkoutObserver {

    public static class WorkoutChanged extends ChangeEvent {
        // posted for workout changes, and for any change when the uri is unknown
        public WorkoutChanged(int type) {
            super(type);
        }
    }

    public static class TypeChanged extends ChangeEvent {
        public TypeChanged(int type) {
            super(type);
        }
    }

    public static abstract class ChangeEvent {
        public final long timestamp;

        public ChangeEvent(int type) {
            timestamp = System.currentTimeMillis();
        }
    }


    public final Context context;
    /**
     * The Handler comes from the thread that builds this object, and callbacks are delivered
     * through it.
     */
    public final ChangeObserver observer;


    public WorkoutObserver(Context context)
    {
        this.context = context;
        this.observer = new ChangeObserver(new Handler());
    }


    public static class ChangeObserver extends ContentObserver
    {
        public final EventBus bus = EventBus.getDefault();

        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The single-argument callback delegates here with a null URI, so it takes the path
            // that posts both events.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            String log = "onChange"
                    + " self=" + selfChange
                    + " uri=" + uri;

            if (uri != null) {
                final int type = WorkoutProvider.match(uri);
                ChangeEvent event;
                // Codes 1 and 2 are the workout collection and single-workout URIs. Anything else,
                // including NO_MATCH, counts as a type change.
                if ((type == 1) || (type == 2))
                    event = new WorkoutChanged(type);
                else
                    event = new TypeChanged(type);

                bus.post(event);
            }
            else {
                bus.post(new WorkoutChanged(1));
                bus.post(new WorkoutChanged(3));
            }
        }

    }

}
