/*
 * Fades the workout preview image, found through the owner activity's cached view lookup, to fully
 * transparent over 200 ms.
 */
package app.base;

import android.widget.ImageView;

import com.goebl.myworkouts.activities.PaceTemplateBinder;

import org.myworkouts.R;

public final class HidePreviewRunnable implements Runnable {
    public final PaceTemplateBinder host;

    public HidePreviewRunnable(PaceTemplateBinder host) {
        this.host = host;
    }

    @Override
    public final void run() {
        ImageView imageToAnimate = (ImageView) host.owner.findCachedView(R.id.workout_preview);
        imageToAnimate.animate().alpha(0.0f).setDuration(200).start();
    }
}
