/*
 * Renders a snapshot view into a new 1000×1000 bitmap on the sharing activity, then swaps the
 * progress indicator for the preview image. The bitmap is filled with the activity's background
 * color before the view draws onto it. It is stored as both shareBitmap and mapBitmap, and shown
 * in the preview image after a 200 ms delay posted on the activity's handler.
 */
package app.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.goebl.myworkouts.activities.ShareWorkoutActivity;
import com.goebl.myworkouts.activities.PaceTemplateBinder;

import kotlin.jvm.internal.Intrinsics;

import org.myworkouts.R;

public final class CapturePreviewRunnable implements Runnable {
    public final View snapshotView;
    public final PaceTemplateBinder host;

    public CapturePreviewRunnable(PaceTemplateBinder host, View snapshotView) {
        this.host = host;
        this.snapshotView = snapshotView;
    }

    @Override
    public final void run() {
        ShareWorkoutActivity activity = host.owner;
        // The size is fixed whatever the size of snapshotView; the view draws from the top-left
        // corner of the canvas.
        Bitmap createBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "Bitmap.createBitmap(1000\u2026 Bitmap.Config.ARGB_8888)");
        activity.shareBitmap = createBitmap;
        activity = host.owner;
        // Both fields now refer to the same bitmap instance.
        activity.mapBitmap = activity.shareBitmap;
        Canvas canvas = new Canvas(host.owner.shareBitmap);
        canvas.drawColor(host.owner.backgroundColor);
        snapshotView.draw(canvas);
        LinearLayout progressView = (LinearLayout) host.owner.findCachedView(R.id.progress_circular);
        // The 100 ms fade-out is over before the delayed swap below starts at 200 ms.
        progressView.animate().alpha(0.0f).setDuration(100).start();
        activity = host.owner;
        activity.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ImageView imageView = (ImageView) host.owner.findViewById(R.id.workout_preview);
                imageView.setImageBitmap(host.owner.shareBitmap);
                ImageView imageToAnimate = (ImageView) host.owner.findCachedView(R.id.workout_preview);
                imageToAnimate.animate().alpha(1.0f).setDuration(200).start();
            }
        }, 200);
    }
}
