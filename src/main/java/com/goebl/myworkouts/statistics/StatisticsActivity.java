/*
 * Shows the statistics fragment full screen with a menu that can include a help entry. Analytics
 * and the launch counter run only on a fresh start, inside the same block that adds the fragment,
 * so recreating the activity counts nothing twice.
 */
package com.goebl.myworkouts.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.about.AppRateHelper;
import app.stats.StatsFragment;
import app.workout.support.AnalyticsEvent;
import app.analytics.AnalyticsTracker;

import com.goebl.myworkouts.about.InfoActivity;

import org.myworkouts.R;

public class StatisticsActivity extends AppCompatActivity {

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation closes the screen instead of starting a parent activity.
		finish();
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_bar_fullscreen_no_toolbar);
		final FragmentManager fragmentManager = getSupportFragmentManager();

		if (savedInstanceState == null) {
			final StatsFragment fragment = new StatsFragment();

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content_main, fragment, "stats");
			transaction.commit();

			AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Statistics);
			// Adds one to the launch count kept by AppRateHelper.
			AppRateHelper.incrementLaunchCount(this, 1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wo_view, menu);

		// The help item appears only when this page exists, and onOptionsItemSelected opens the
		// same page name.
		if (InfoActivity.htmlExists(this, "help/statistics-ZZZ")) {
			getMenuInflater().inflate(R.menu.help, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_help:
				Intent    intent = InfoActivity.newIntent(this, "help/statistics-ZZZ");
				startActivity(intent);
				return true;
		}

		// Any other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
