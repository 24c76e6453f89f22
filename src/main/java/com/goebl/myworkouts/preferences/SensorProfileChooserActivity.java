/*
 * Lets the user pick a sensor profile: a SensorProfileListFragment fills the content area, and
 * when it reports an action on a row, the activity returns that row id as the "id" extra with
 * RESULT_OK and finishes.
 */
package com.goebl.myworkouts.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.SensorProfileListFragment;

public class SensorProfileChooserActivity extends FragmentActivity implements SensorProfileListFragment.SensorProfileActionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is added only on first creation; after recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransaction = fm.beginTransaction();
            SensorProfileListFragment fragment = new SensorProfileListFragment();
            fmTransaction.add(android.R.id.content, fragment);
            fmTransaction.commit();
        }
    }

    @Override
    public void onProfileAction(ListView l, int position, long id) {
        Intent result = new Intent();
        // The long row id is narrowed to int, so callers must read the extra as an int.
        result.putExtra("id", (int) id);
        // When the activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, result);
        } else {
            getParent().setResult(Activity.RESULT_OK, result);
        }
        finish();
    }
}
