/*
 * Dialog button handler that finishes the activity hosting the given EditWorkoutFragment. It does
 * nothing once the fragment has no activity.
 */
package app.base;

import android.app.Activity;
import android.content.DialogInterface;

// UI thread
public final class FinishClickListener implements DialogInterface.OnClickListener {
	public final EditWorkoutFragment owner;

	public FinishClickListener(final EditWorkoutFragment parent) {
		this.owner = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		Activity a = owner.getActivity();
		if (a != null) {
			a.finish();
		}
	}
}
