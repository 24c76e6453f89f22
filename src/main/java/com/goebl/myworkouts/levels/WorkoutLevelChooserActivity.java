package com.goebl.myworkouts.levels;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import app.zones.WorkoutLevelsFragment;


/**
 * Activity to select a single workout level. The list fragment is layouted to fill the whole screen.
 * There is a result when the user selects one level.
 */
public class WorkoutLevelChooserActivity extends FragmentActivity implements WorkoutLevelsFragment.OnLevelClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on first creation. After recreation the fragment manager restores the fragment, so
		// adding it again would show a second list.
		if(savedInstanceState == null) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, new WorkoutLevelsFragment());
			transaction.commit();
		}
	}

	@Override
	public void onLevelClick(final ListView lv, final int position, final long id) {
		final Intent intent = new Intent();
		// The result carries the list position, not the row id.
		intent.putExtra("id", position);
		if(getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		finish();
	}
}
