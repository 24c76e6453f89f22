package app.datepicker;

import android.content.Context;

import app.data.ColorPreset;
import app.provider.WorkoutTypeLoader;

import java.util.Map;

/**
 * Loads a map and hands it to its ValueFormatter
 */
public class SensorMapLoader extends WorkoutTypeLoader {

    public final ValueFormatter owner;

    public SensorMapLoader(ValueFormatter owner, Context ctx) {
        super(ctx);
        this.owner = owner;
    }

    @Override
    public void onPostExecute(Map<String, ColorPreset> result) {
        // The superclass delivery runs before the map is stored on the owner.
        super.deliverResult(result);

        // Stored even when no listener is set.
        this.owner.sensorReadings = result;

        // notify the listener, if one is set
        ValueFormatter.RefreshListener reloader = this.owner.listener;
        if (reloader != null) {
            // The flag is set only when a listener exists, just before it is notified.
            this.owner.loading = true;
            reloader.onRefresh();
        }
    }
}
