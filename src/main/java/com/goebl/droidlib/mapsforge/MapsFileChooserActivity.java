/*
 * Lets the user pick a map file by hosting MapFileListFragment in a dialog-style layout. The
 * fragment reports the pick through onMapFileSelected, which returns the path and the storage
 * entry's dirType as a RESULT_OK result and finishes. The cancel button finishes without calling
 * setResult.
 */
package com.goebl.droidlib.mapsforge;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.mapfiles.MapFileListFragment;
import app.mapfiles.StorageEntry;
import app.device.AppScreen;


import org.myworkouts.R;

public class MapsFileChooserActivity extends FragmentActivity implements MapFileListFragment.OnMapFileSelectedListener {

	@Override public void onMapFileSelected(StorageEntry storageEntry, String mapFileName) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("selectedMapPath", mapFileName);
		returnIntent.putExtra("selectedDirType", storageEntry.dirType);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_fragment_holder);

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second list. The analytics event is also sent only on a fresh start.
		if (savedInstanceState == null) {

			String currentMapPath = getIntent().getStringExtra("OPTION_CURRENT_MAP_PATH");
			// Both flags are false here, while MapsFileManageActivity passes true and its
			// OPTION_REFRESH extra.
			MapFileListFragment fragment = MapFileListFragment.newInstance(currentMapPath, false, false);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.frame, fragment);
			transaction.commit();

			AnalyticsTracker.getInstance().sendEvent(AppScreen.MapsManage);
		}

		((TextView)findViewById(R.id.title)).setText(R.string.mapsforge_choose_map);
		findViewById(R.id.cancel).setOnClickListener(v -> finish());
	}
}
