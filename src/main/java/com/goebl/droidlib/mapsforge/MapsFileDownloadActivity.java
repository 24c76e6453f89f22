/*
 * Hosts MapsFileFragment through SingleFragmentActivity and logs a MapsDownload analytics event.
 */
package com.goebl.droidlib.mapsforge;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.mapfiles.MapsFileFragment;
import app.device.AppScreen;
import app.ui.base.SingleFragmentActivity;

public class MapsFileDownloadActivity extends SingleFragmentActivity {

	@Override public Fragment createFragment() {

		// The event is sent whenever the base class asks for a fragment. The fragment gets an
		// empty argument bundle.
		AnalyticsTracker.getInstance().sendEvent(AppScreen.MapsDownload);

		Fragment fragment = new MapsFileFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}
}
