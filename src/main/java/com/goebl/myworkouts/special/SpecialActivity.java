/*
 * Hosts the special menu fragment under a toolbar and adds help and diagnosis actions to its
 * options menu. The fragment is created and tagged only on a fresh start; after recreation, the
 * copy restored by the fragment manager is looked up by the same tag. An analytics event is sent
 * on every onCreate, recreation included.
 */
package com.goebl.myworkouts.special;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.special.SpecialMenuFragment;
import app.workout.support.AnalyticsEvent;
import app.analytics.AnalyticsTracker;

import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.about.InfoActivity;

import org.myworkouts.R;

public class SpecialActivity extends AppCompatActivity {

	public SpecialMenuFragment settingsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final FragmentManager fragmentManager = getSupportFragmentManager();

		// Adding only when there is no saved state stops a second copy from being placed over the
		// one the fragment manager restores.
		if (savedInstanceState == null) {
			settingsFragment = new SpecialMenuFragment();

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content_main, settingsFragment, "settings");
			transaction.commit();
		}
		else {
			// The "settings" tag must match the one used in replace above, or this lookup finds
			// nothing.
			settingsFragment = (SpecialMenuFragment) fragmentManager.findFragmentByTag("settings");
		}

		AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Special);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_main, menu);

		// The help item is offered only when the help page for this screen exists.
		if (InfoActivity.htmlExists(this, "help/special-menu")) {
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
				break;

			case R.id.action_help:
				// Opens the same help page name whose existence controlled the menu item.
				startActivity(InfoActivity.newIntent(this, "help/special-menu"));
				break;

			case R.id.action_diagnosis:
				Intent intent = new Intent(this, DiagnosisActivity.class);
				startActivity(intent);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
