/*
 * Hosts one map fragment full screen: a MapsforgeNumbersFragment with its slider under tag
 * "mapLive" while the workout recorder is active with a session, or a MyLocationMapFragment under
 * "mapAdhoc" otherwise. onCreate picks a new fragment or reuses a restored one, and keeps it in
 * updatable if it implements WorkoutStateListener. onResume then starts a daemon timer that runs
 * MapRefreshTask every second, and onPause cancels it, so refreshes run only while the activity is
 * resumed. updateRunnable forwards a refresh to updatable.
 */
package com.goebl.myworkouts.mapsforge;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsTracker;
import app.about.AppRateHelper;
import app.data.WorkoutRecorder;
import app.mapsforge.MapRefreshTask;
import app.mapsforge.MapsforgeNumbersFragment;
import app.mapsforge.MyLocationMapFragment;
import app.workout.support.AnalyticsEvent;
import app.workout.support.WorkoutStateListener;

import java.util.Timer;

import org.myworkouts.R;

/**
 * Full-screen map that shows a live map while tracking is running and an ad-hoc map otherwise. If
 * the chosen fragment implements WorkoutStateListener, a timer refreshes it while the activity is resumed.
 */
public class FullScreenMapActivity extends AppCompatActivity {

    /**
     * Fragment to refresh, set in onCreate only when the chosen fragment implements
     * WorkoutStateListener; while it is null, onResume starts no timer.
     */
    public WorkoutStateListener updatable;
    /**
     * Created in onResume and cancelled and cleared in onPause, so it is non-null only while the
     * activity is resumed with a listener.
     */
    public Timer timer; // periodically updates the ui
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The field is read once into a local, so the null check and the call see the same
            // reference even if updatable changes between them.
            WorkoutStateListener current = updatable;
            if (current != null) {
                current.onWorkoutStateChanged();
            }
        }
    };

    /**
     * True only when the shared WorkoutRecorder reports active and already holds a session; active
     * without a session counts as not live.
     */
    public final boolean isLiveTracking() {
        WorkoutRecorder live = WorkoutRecorder.instance;
        return live.isActive() && live.session != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_fullscreen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String fragmentTag = "mapAdhoc";
        Fragment fragment = null;
        FragmentManager fm = getSupportFragmentManager();

        // On a fresh start a fragment is always added; after recreation the restored fragment is
        // reused unless the tracking state has changed since.
        boolean fragmentAdd = savedInstanceState == null;
        if (!fragmentAdd) {
            boolean fragmentTrackingLive = true;
            // A restored "mapLive" fragment means the previous instance was showing live tracking.
            fragment = fm.findFragmentByTag("mapLive");

            if (fragment == null) {
                fragmentTrackingLive = false;
            }

            // a different tracking state than the restored fragment needs a new fragment
            if (isLiveTracking() != fragmentTrackingLive) {
                // Example: the activity is restored with "mapLive", but recording has since
                // stopped, so false != true and an ad-hoc map replaces the live one.
                fragmentAdd = true;
            }

            // Reached only for a restored non-live state that still matches, so the restored
            // ad-hoc fragment is looked up and kept.
            if (fragment == null && !fragmentAdd) {
                fragment = fm.findFragmentByTag("mapAdhoc");
            }
        }

        if (fragmentAdd) {
            if (isLiveTracking()) {
                fragmentTag = "mapLive";
                // The live map is shown with its slider visible, and the field is set before the
                // fragment is committed.
                fragment = new MapsforgeNumbersFragment();
                ((MapsforgeNumbersFragment) fragment).sliderVisible = true;
            } else {
                fragment = new MyLocationMapFragment();
                fragmentTag = "mapAdhoc";
            }

            FragmentTransaction fmTransaction = fm.beginTransaction();
            // Using replace removes any restored fragment from the container, so the old map does
            // not stay under the new one.
            fmTransaction.replace(R.id.content_main, fragment, fragmentTag);
            fmTransaction.commit();
        }

        // If the fragment does not implement WorkoutStateListener, updatable stays null and onResume starts
        // no timer.
        if (fragment instanceof WorkoutStateListener) {
            this.updatable = (WorkoutStateListener) fragment;
        }

        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Map);

        new AppRateHelper(this).maybeShowPrompt(2);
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

    @Override
    public void onPause() {
        // Stops the periodic refresh while the activity is not resumed; clearing the field lets
        // onResume start a fresh timer.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a refreshable fragment no timer is started.
        if (updatable != null) {
            // A leftover timer is cancelled first, so a second call never leaves an older timer
            // running beside the new one.
            if (timer != null) {
                timer.cancel();
            }

            // daemon timer
            timer = new Timer("uiUpd", true);

            // update the ui every second
            timer.schedule(new MapRefreshTask(this), 0, 1000);
        }
    }

}
