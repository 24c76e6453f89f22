/*
 * Handles taps on the Stopwatch fragment's stop control. When the fragment's stopwatch is paused,
 * it flashes the stop layout's pressed state, vibrates and shows the hold-to-stop message without
 * stopping. With a null stopwatch or any other state, it asks the fragment to play its stop
 * animation.
 */
package app.base;

import android.view.View;
import android.widget.LinearLayout;

import app.data.Stopwatch;
import app.device.DeviceInfo;

import kotlin.jvm.internal.Intrinsics;

import org.myworkouts.R;

/** Helper class for events received by Stopwatch fragment.
 *  This class implements View.OnClickListener for the stop button of the Stopwatch
 *  fragment view.
 */
public final class HoldToStopClickListener implements View.OnClickListener {

	/**
	 * Owning fragment. Its stopwatch and stopLayout fields are read again on every click and
	 * inside the delayed runnables, not cached here.
	 */
	public final StopwatchFragment fragment;

	/**
	 * Constructor.
	 * @param sourceStopwatchFragment
	 *		The Stopwatch Fragment.
	 */
	public HoldToStopClickListener(StopwatchFragment sourceStopwatchFragment) {
		super();
		fragment = sourceStopwatchFragment;
	}

	@Override public final void onClick(View view) {
		// are we paused?
		Stopwatch stopwatch = fragment.stopwatch;
		if (stopwatch != null) {
			Stopwatch.State state = stopwatch.state;
			// A null state throws a NullPointerException instead of falling through to the stop
			// animation.
			if (state == null) {
				Intrinsics.throwJavaNpe();
			}
			if (state == Stopwatch.State.PAUSED) {
				LinearLayout linearLayout = fragment.stopLayout;
				if (linearLayout == null) {
					Intrinsics.throwJavaNpe();
				}
				// The layout turns pressed 700 ms after the click and unpressed 1200 ms after
				// that, about 1.9 s in total. Each step rereads stopLayout from the fragment.
				linearLayout.postOnAnimationDelayed(new Runnable() {
					public final void run() {
						LinearLayout linearLayout = fragment.stopLayout;
						if (linearLayout == null) {
							Intrinsics.throwJavaNpe();
						}
						linearLayout.setPressed(true);
						LinearLayout linearLayout2 = fragment.stopLayout;
						if (linearLayout2 == null) {
							Intrinsics.throwJavaNpe();
						}
						linearLayout2.postOnAnimationDelayed(new Runnable() {
							public final void run() {
								LinearLayout layout = fragment.stopLayout;
								if (layout == null) {
									Intrinsics.throwJavaNpe();
								}
								layout.setPressed(false);
							}
						}, 1200);
					}
				}, 700L);

				DeviceInfo.vibrate(fragment.getContext());
				fragment.showMessageDialog(R.string.workout_stop_hold_toast);
				// Returning here skips playStopAnimation, so a tap while paused only shows the
				// hint.
				return;
			}
		}
		fragment.playStopAnimation();
	}

}
