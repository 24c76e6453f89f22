package app.base;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Helper class for events received by Stopwatch fragment.
 * This class implements View.OnLongClickListener for the control views of the Stopwatch
 * fragment view.
 */
public final class WorkoutLongClickListener implements View.OnLongClickListener {
	/**
	 * Constructor.
	 * @param sourceStopwatchFragment
	 *        The Stopwatch Fragment.
	 */
	public WorkoutLongClickListener(StopwatchFragment sourceStopwatchFragment) {
		super();
		this.fragment = sourceStopwatchFragment;
	}

	public final StopwatchFragment fragment;

	/**
	 * A long press runs the same control action as a click. Returning true consumes it, so no
	 * click follows.
	 */
	@Override public final boolean onLongClick(View it) {
		Intrinsics.checkNotNullExpressionValue(it, "it");
		StopwatchFragment.onControlClicked(fragment, it);
		return true;
	}

}
