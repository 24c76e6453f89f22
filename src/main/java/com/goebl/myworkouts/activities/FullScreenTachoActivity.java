/*
 * Shows the tachometer fragment full screen, without a toolbar, and refreshes it once a second
 * while visible. A fresh start adds the fragment under the tag "tacho"; a restore looks it up by
 * the same tag. Either way it is kept only if it implements WorkoutStateListener. onResume starts
 * a Timer running a FullScreenTachoTask every 1000 ms, and onPause cancels it and sets it to null.
 */
package com.goebl.myworkouts.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.base.FullScreenTachoTask;
import app.base.TachometerFragment;
import app.workout.support.AnalyticsEvent;
import app.workout.support.WorkoutStateListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Timer;

import org.myworkouts.R;

public class FullScreenTachoActivity extends AppCompatActivity {

	public WorkoutStateListener tachoFragment;
	public Timer refreshTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_bar_fullscreen_no_toolbar);
		FragmentManager fm = getSupportFragmentManager();

		Fragment fragment;
		// Only a fresh start adds the fragment and sends analytics; after a configuration change
		// the framework restores the fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// create a new fragment:
			TachometerFragment tf = new TachometerFragment();
			fragment = tf;
			tf.hideMenu = true;

			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.add(R.id.content_main, tf, "tacho");
			fragmentTransaction.commit();

			AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.TachoFullScreen);
			AppRateHelper.incrementLaunchCount(this, 1);

		} else {
			// fragment is automatically restored:
			fragment = fm.findFragmentByTag("tacho");
		}

		// If the fragment is missing or of another type, tachoFragment stays null and onResume
		// starts no timer.
		if (fragment instanceof WorkoutStateListener) {
			tachoFragment = (WorkoutStateListener)fragment;
		}
	}

	@Override
	public void onPause() {
		if (refreshTimer != null)
			refreshTimer.cancel();
		// Clearing the field lets refreshTask detect a paused screen and skip updates that arrive
		// late.
		refreshTimer = null;

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (tachoFragment != null) {
			// Any earlier timer is cancelled first, so only one refresh timer runs at a time.
			if (refreshTimer != null)
				refreshTimer.cancel();
			refreshTimer = new Timer("uiUpd", true);
			// Initial delay 0 gives an immediate first refresh, then one every 1000 ms on a daemon
			// timer thread named uiUpd.
			refreshTimer.schedule(new FullScreenTachoTask(this), 0, 1000L);
		}
	}

	public final Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			// A run arriving after onPause sees a null timer and returns without touching the
			// fragment.
			if (refreshTimer == null)
				return;

			if(tachoFragment != null) {
				tachoFragment.updateValues();
				tachoFragment.updateStopwatch();
			}
		}

	};

}
