package app.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ViewIds;

import com.goebl.myworkouts.activities.ShareWorkoutActivity;
import com.goebl.myworkouts.activities.ShareWorkoutActivity.PaceTemplateBinder;

import j.h.b.b_2;

import org.myworkouts.R;

/**
 * Renders snapshotView into a new bitmap and shows it as the preview once the progress view has
 * faded.
 */
public final class CapturePreviewRunnable implements Runnable {
    public final View snapshotView;
    public final PaceTemplateBinder host;

    public CapturePreviewRunnable(PaceTemplateBinder host, View snapshotView) {
        this.host = host;
        this.snapshotView = snapshotView;
    }

    @Override
    public final void run() {
        ShareWorkoutActivity activity = host.this$0;
        // 1000 x 1000 pixels at 4 bytes each makes 4,000,000 bytes per capture.
        Bitmap createBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        b_2.b(createBitmap, "Bitmap.createBitmap(1000\u2026 Bitmap.Config.ARGB_8888)");
        activity.shareBitmap = createBitmap;
        activity = host.this$0;
        // mapBitmap and shareBitmap refer to the same bitmap object.
        activity.mapBitmap = activity.shareBitmap;
        Canvas canvas = new Canvas(host.this$0.shareBitmap);
        // The background is painted first so that transparent parts of the view show it.
        canvas.drawColor(host.this$0.backgroundColor);
        snapshotView.draw(canvas);
        LinearLayout progressView = (LinearLayout) host.this$0.findCachedView(ViewIds.progress_circular);
        progressView.animate().alpha(0.0f).setDuration(100).start();
        activity = host.this$0;
        // The 200 ms delay lets the 100 ms progress fade finish before the preview fades in.
        activity.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ImageView imageView = (ImageView) host.this$0.findViewById(R.id.workout_preview);
                imageView.setImageBitmap(host.this$0.shareBitmap);
                ImageView imageToAnimate = (ImageView) host.this$0.findCachedView(ViewIds.workout_preview);
                imageToAnimate.animate().alpha(1.0f).setDuration(200).start();
            }
        }, 200);
    }
}
