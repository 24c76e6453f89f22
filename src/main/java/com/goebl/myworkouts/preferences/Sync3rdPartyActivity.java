/*
 * Hosts a Sync3rdPartyFragment under the app bar for the workout given by PARAM_WORKOUT_ID. The
 * fragment is added on first creation with the id copied into its arguments, and the up button
 * finishes the activity.
 */
package com.goebl.myworkouts.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.Sync3rdPartyFragment;

import org.myworkouts.R;

public class Sync3rdPartyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // enable back button
        }

        // After recreation the fragment manager restores the fragment with its arguments, so
        // nothing is added again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing extra gives -1, which is forwarded to the fragment as is.
            long id = intent.getLongExtra("PARAM_WORKOUT_ID", -1);

            Fragment fragment = new Sync3rdPartyFragment();
            Bundle args = new Bundle();
            args.putLong("PARAM_WORKOUT_ID", id);
            fragment.setArguments(args);

            // Fixed tag under which the fragment can be found in the manager.
            String tag = "FRAGMENT_TAG";
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content_main, fragment, tag);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the activity directly, since it keeps no back stack of its own.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
