/*
 * Keeps a reference to a non-null Activity in a final public field.
 */
package app.mapfiles;

import android.app.Activity;

import androidx.annotation.NonNull;

public class ActivityHolder {

    public final Activity activity;

    public ActivityHolder(@NonNull final Activity activity) {
        this.activity = activity;
    }
}
