/*
 * Shows one stored workout full screen in an ElevationChartFragment with inFullScreen set.
 * onCreate reads PARAM_WORKOUT_ID from the intent extras and loads that workout row through the
 * content resolver. It then hands the resulting Workout to a new fragment that replaces whatever
 * the container holds. Without extras the activity finishes at once, and the up button also
 * finishes it.
 */
package com.goebl.myworkouts.mapsforge;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.about.AppRateHelper;
import app.data.Workout;
import app.mapsforge.ElevationChartFragment;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.myworkouts.R;

public class FullScreenTrackActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sb = "onCreate savedInstanceState=" + savedInstanceState;

        v.initMachineId();

        setContentView(R.layout.app_bar_fullscreen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // enable back button
        }

        // With no extras at all, the activity logs a warning and finishes before any fragment is
        // created.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.w("acme-FSTrkA", "extras=0 -> exit");
            finish();
            return;
        }

        // A missing id falls back to -1, which is still queried; if no row comes back, the
        // not-found path below applies.
        long workoutId = extras.getLong("PARAM_WORKOUT_ID", -1);
        Workout workout = null;
        Uri uri = WorkoutDao.workoutUri(workoutId);
        Cursor cursor = getContentResolver().query(uri, WorkoutProvider.Workouts.fullProjection, null, null, null);
        // The cursor is closed in both branches; when no row is found, workout stays null and the
        // fragment is still shown with null workoutData.
        if (cursor != null && cursor.moveToFirst()) {
            workout = v.workoutFromRow(cursor, true);
            cursor.close();
        } else {
            Log.e("acme-DAO", "workout not found: " + workoutId);
            if (cursor != null) {
                cursor.close();
            }
        }

        FragmentManager fm = getSupportFragmentManager();

        // A new fragment is built on every onCreate, including after recreation; replace under tag
        // "map" swaps out any restored one.
        ElevationChartFragment mapFragment = new ElevationChartFragment();
        mapFragment.workoutData = workout;
        mapFragment.inFullScreen = true;

        FragmentTransaction fmTransaction = fm.beginTransaction();
        fmTransaction.replace(R.id.content_main, mapFragment, "map");
        fmTransaction.commit();

        // The rating prompt is considered only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            new AppRateHelper(this).maybeShowPrompt(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
