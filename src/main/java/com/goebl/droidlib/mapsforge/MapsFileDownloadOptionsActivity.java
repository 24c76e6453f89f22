/*
 * Hosts MapDownloadFragment below a toolbar with an up arrow. On a fresh start the fragment is
 * created and added under "FRAGMENT_TAG". On recreation the restored fragment is looked up by that
 * tag instead, so the field refers to the instance the fragment manager keeps.
 */
package com.goebl.droidlib.mapsforge;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.settings.MapDownloadFragment;


import org.myworkouts.R;

/**
 * Hosts MapDownloadFragment and passes the PARAM_DOWNLOAD_FILE_JSON extra unchanged as a
 * fragment argument.
 */
public class MapsFileDownloadOptionsActivity extends AppCompatActivity {

	public MapDownloadFragment fragment;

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
			// If the extra is absent, null is stored under the same key and the fragment receives
			// that.
			String downloadFileJson = getIntent().getStringExtra("PARAM_DOWNLOAD_FILE_JSON");

			fragment = new MapDownloadFragment();

			Bundle bundle = new Bundle();
			bundle.putString("PARAM_DOWNLOAD_FILE_JSON", downloadFileJson);
			fragment.setArguments(bundle);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// The tag is the only link back to this fragment after recreation; the else branch
			// depends on the same string.
			transaction.add(R.id.content_main, fragment, "FRAGMENT_TAG");
			transaction.commit();
		}
		else {
			fragment = (MapDownloadFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
		}
	}

	/**
	 * The up arrow simply finishes this activity rather than navigating to a parent screen.
	 */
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
