/*
 * Crosshair map layer built from an Activity, adding nothing to its parent.
 */
package app.mapsforge;

import android.app.Activity;

public class ActivityCrosshairLayer extends CrosshairLayer {
    public ActivityCrosshairLayer(Activity activity) {
        super(activity);
    }
}
