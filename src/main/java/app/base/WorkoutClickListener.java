package app.base;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Helper class for events received by Stopwatch fragment.
 * This class implements View.OnClickListener for the control views of the Stopwatch
 * fragment view.
 */
public final class WorkoutClickListener implements View.OnClickListener {
	/**
	 * Constructor.
	 * @param sourceStopwatchFragment
	 *        The Stopwatch Fragment.
	 */
	public WorkoutClickListener(StopwatchFragment sourceStopwatchFragment) {
		super();
		this.fragment = sourceStopwatchFragment;
	}

	public final StopwatchFragment fragment;

	/**
	 * Shares the handler with the long press, so both gestures trigger the same control action.
	 */
	@Override public final void onClick(View it) {
		Intrinsics.checkNotNullExpressionValue(it, "it");
		StopwatchFragment.onControlClicked(fragment, it);
	}

}
