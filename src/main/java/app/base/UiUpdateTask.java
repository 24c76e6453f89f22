/*
 * Timer task that posts the pager's uiUpdateRunnable to the UI thread while
 * DeviceInfo.isActivityAlive accepts the pager's activity.
 */
package app.base;

import android.app.Activity;

import app.device.DeviceInfo;

import java.util.TimerTask;

public class UiUpdateTask extends TimerTask {
	public final TachometerPagerFragment host;

	public UiUpdateTask(TachometerPagerFragment refer) {
		super();
		this.host = refer;
	}

	@Override public void run() {
		final Activity activity = host.getActivity();
		if (DeviceInfo.isActivityAlive(activity)) {
			activity.runOnUiThread(host.uiUpdateRunnable);
		}
	}
}
