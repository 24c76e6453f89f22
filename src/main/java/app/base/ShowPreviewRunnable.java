package app.base;

import android.widget.ImageView;

import app.ViewIds;

import org.myworkouts.R;

/**
 * Puts the shared bitmap into the preview and fades it to full opacity over 200 ms.
 */
public final class ShowPreviewRunnable implements Runnable {
    public final TemplateBinder host;

    public ShowPreviewRunnable(TemplateBinder host) {
        this.host = host;
    }

    @Override
    public final void run() {
        ((ImageView) host.this$0.findViewById(R.id.workout_preview)).setImageBitmap(host.this$0.shareBitmap);
        ImageView imageToAnimate = (ImageView) host.this$0.findCachedView(ViewIds.workout_preview);
        imageToAnimate.animate().alpha(1.0f).setDuration(200).start();
    }
}
