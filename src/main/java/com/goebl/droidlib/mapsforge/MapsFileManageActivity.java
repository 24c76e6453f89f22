/*
 * Shows the map file list full screen with a toolbar and up arrow, passing true and the
 * OPTION_REFRESH extra to MapFileListFragment. The download notification built by
 * MapsFileDownloadFinishedService opens this activity with OPTION_REFRESH set to true. A pick
 * returns the same result extras as MapsFileChooserActivity, and the restored fragment is found
 * again by "FRAGMENT_TAG" after recreation.
 */
package com.goebl.droidlib.mapsforge;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsTracker;
import app.mapfiles.MapFileListFragment;
import app.mapfiles.StorageEntry;
import app.device.AppScreen;


import org.myworkouts.R;

public class MapsFileManageActivity extends AppCompatActivity implements MapFileListFragment.OnMapFileSelectedListener {

	public MapFileListFragment fragment;

	/**
	 * Uses the same "selectedMapPath" and "selectedDirType" keys as MapsFileChooserActivity, so
	 * callers can read either result the same way.
	 */
	@Override public void onMapFileSelected(StorageEntry storageEntry, String mapFileName) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("selectedMapPath", mapFileName);
		returnIntent.putExtra("selectedDirType", storageEntry.dirType);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState == null) {
			String currentMapPath = getIntent().getStringExtra("OPTION_CURRENT_MAP_PATH");
			// OPTION_REFRESH defaults to false; it is only true when launched from the
			// finished-download notification.
			fragment = MapFileListFragment.newInstance(
					currentMapPath, true, getIntent().getBooleanExtra("OPTION_REFRESH", false));

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.content_main, fragment, "FRAGMENT_TAG");
			transaction.commit();

			// The analytics event is sent only on a fresh start, not on recreation.
			AnalyticsTracker.getInstance().sendEvent(AppScreen.MapsManage);
		}
		else {
			// After recreation the fragment manager has already restored the fragment, so the
			// field is taken from it by tag instead of creating a second one.
			fragment = (MapFileListFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
}
