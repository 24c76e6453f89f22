/*
 * Routes clicks from the share screen's toolbar and buttons to a ShareWorkoutActivity by a fixed
 * index: 0 closes the activity, 1 shares the image, 2 shows the info template and 3 shows the map
 * template.
 */
package com.goebl.myworkouts.activities;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;

    public ActionClickListener(int i, Object obj) {
        this.index = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any index other than 0 to 3 ends in throw null, which raises a NullPointerException.
        int i = this.index;
        if (i == 0) {
            ((ShareWorkoutActivity) this.target).finish();
        } else if (i == 1) {
            ShareWorkoutActivity.shareWorkoutImage((ShareWorkoutActivity) this.target);
        } else if (i == 2) {
            ShareWorkoutActivity.runShowInfoTemplate((ShareWorkoutActivity) this.target);
        } else if (i == 3) {
            ShareWorkoutActivity.runShowMapTemplate((ShareWorkoutActivity) this.target);
        } else {
            throw null;
        }
    }
}
