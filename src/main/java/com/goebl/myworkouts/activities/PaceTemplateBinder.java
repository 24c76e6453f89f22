/*
 * Runs as MapFragment's view-created callback. It fills the map share layout with the workout's
 * title, duration and moving speed, and forces the view to a 1000 by 1000 pixel layout. It then
 * posts HidePreviewRunnable and CapturePreviewRunnable on the owning activity's handler. Because
 * showMapTemplate and renderInfoTemplate clear that handler first, switching templates before the
 * delays end cancels both runnables.
 */
package com.goebl.myworkouts.activities;

import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.workout.support.UnitsFormatter;
import app.base.HidePreviewRunnable;
import app.base.CapturePreviewRunnable;
import app.datepicker.ValueFormatter;
import app.export.TrackStats;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.myworkouts.R;

public final class PaceTemplateBinder extends Lambda<Unit> implements Function1<View, Unit> {

    public final ShareWorkoutActivity owner;

    /**
     * The owner supplies the workout, the formatters and the handler. Its workout, unitUtils and
     * workoutFormatter must already be set by onCreate.
     */
    public PaceTemplateBinder(ShareWorkoutActivity owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public Unit invoke(View view) {
        if (view == null) {
            Intrinsics.throwJavaNpe("it");
            throw null;
        }
        TextView title = view.findViewById(R.id.template_title);
        Intrinsics.checkNotNullExpressionValue(title, "it.findViewById<TextView>(R.id.template_title)");
        // The title comes from getNoteTitle and is upper-cased in the default locale.
        title.setText(ShareWorkoutActivity.getNoteTitle(this.owner, this.owner.workout).toUpperCase());
        TextView textView = view.findViewById(R.id.template_duration);
        Intrinsics.checkNotNullExpressionValue(textView, "it.findViewById<TextView>(R.id.template_duration)");
        // The stored duration is in milliseconds, so it is divided to whole seconds first. For
        // example, 3725000 ms becomes 3725 s and is shown as "1:02:05".
        textView.setText(DateUtils.formatElapsedTime(this.owner.workout.duration / 1000L));
        TextView views = view.findViewById(R.id.template_pace);
        Intrinsics.checkNotNullExpressionValue(views, "it.findViewById<TextView>(R.id.template_pace)");
        ValueFormatter formatter = this.owner.getWorkoutFormatter();
        TrackStats trackStats = this.owner.workout.data.meta;
        Intrinsics.checkNotNullExpressionValue(trackStats, "workout!!.data.trackStatistics");
        // The track statistics must be present. A null meta fails the not-null check above with a
        // NullPointerException.
        double speedMoving = trackStats.getSpeedMoving();
        UnitsFormatter unitsFormatter = this.owner.unitUtils;
        // unitUtils is only set in onCreate. If it is still null, the binder throws
        // UninitializedPropertyAccessException and nothing is scheduled.
        if (unitsFormatter != null) {
            views.setText(formatter.formatConverted(speedMoving, unitsFormatter.getSpeedUnit()));
            TextView paceUnit = view.findViewById(R.id.template_pace_unit);
            Intrinsics.checkNotNullExpressionValue(paceUnit, "it.findViewById<TextView>(R.id.template_pace_unit)");
            paceUnit.setText(this.owner.getWorkoutFormatter().getSpeedUnit());
            // The layout params, measure and layout calls give the view the same 1000 by 1000 size
            // as the share bitmap, whatever size the fragment host has.
            view.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
            // Measure exactly at the 1000×1000 share bitmap size; layout() then places the view
            // there.
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1000, 1000);
            // API level 23 and below waits longer
            int delay = 5000;
            // The capture delay is 5000 ms, or 8000 ms on API level 23 and below.
            if (Build.VERSION.SDK_INT <= 23) {
                delay = 8000;
            }
            // The hide runnable is posted 201 ms before the capture runnable. With the default
            // delay, that is at 4799 ms and 5000 ms; with the long delay, at 7799 ms and 8000 ms.
            this.owner.handler.postDelayed(new HidePreviewRunnable(this), (long) (delay - 201));
            this.owner.handler.postDelayed(new CapturePreviewRunnable(this, view), (long) delay);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("unitUtils");
        throw null;
    }
}
