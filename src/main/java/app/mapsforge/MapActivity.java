/*
 * Adds nothing to CrosshairLayer; the constructor only forwards the activity.
 */
package app.mapsforge;

import android.app.Activity;

public class MapActivity extends CrosshairLayer {

    public MapActivity(Activity ctx) {
        super(ctx);
    }
}
