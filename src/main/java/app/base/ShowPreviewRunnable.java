/*
 * Puts the owner activity's shareBitmap into the workout preview image and fades the image to full
 * opacity over 200 ms. It is meant to run after shareBitmap has been filled.
 */
package app.base;

import android.widget.ImageView;

import com.goebl.myworkouts.activities.ShareWorkoutActivity.InfoTemplateBinder;

import org.myworkouts.R;

public final class ShowPreviewRunnable implements Runnable {
    public final InfoTemplateBinder host;

    public ShowPreviewRunnable(InfoTemplateBinder host) {
        this.host = host;
    }

    @Override
    public final void run() {
        ((ImageView) host.owner.findViewById(R.id.workout_preview)).setImageBitmap(host.owner.shareBitmap);
        ImageView imageToAnimate = (ImageView) host.owner.findCachedView(R.id.workout_preview);
        imageToAnimate.animate().alpha(1.0f).setDuration(200).start();
    }
}
