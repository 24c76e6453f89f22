package com.goebl.droidlib.mapsforge;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.core.workout.settings.MapFileDownloadFragment;

import i.b.k.l_2;
import i.m.d.q;
import i.m.d.x;

import org.myworkouts.R;

/**
 * Hosts MapFileDownloadFragment and passes the PARAM_DOWNLOAD_FILE_JSON extra unchanged as a
 * fragment argument.
 */
public class MapsFileDownloadOptionsActivity extends l_2 {

	public MapFileDownloadFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		L(toolbar);

		i.b.k.a actionBar = H();
		if (actionBar != null) {
			actionBar.m(true);
		}

		// Created only on first start; after recreation the framework restores the fragment.
		if (savedInstanceState == null) {
			String downloadFileJson = getIntent().getStringExtra("PARAM_DOWNLOAD_FILE_JSON");

			fragment = new MapFileDownloadFragment();

			Bundle bundle = new Bundle();
			bundle.putString("PARAM_DOWNLOAD_FILE_JSON", downloadFileJson);
			fragment.L0(bundle);

			q fm = C();
			x transaction = new i.m.d.a(fm);
			transaction.g(R.id.content_main, fragment, "FRAGMENT_TAG", 1);
			transaction.e();
		}
		else {
			// The tag must match the one used when the fragment was added, or the field stays
			// null.
			fragment = (MapFileDownloadFragment) C().H("FRAGMENT_TAG");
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
