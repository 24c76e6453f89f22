/*
 * Opens an ExportWorkoutFragment for the workout id passed in the intent.
 */
package com.goebl.myworkouts.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.base.SingleFragmentActivity;
import app.settings.ExportWorkoutFragment;

public class ExportWorkoutActivity extends SingleFragmentActivity {

    @Override
    public Fragment createFragment() {
        Intent intent = getIntent();
        // A missing extra yields -1, which is passed to the fragment unchanged under the same key.
        long workoutId = intent.getLongExtra("PARAM_WORKOUT_ID", -1);

        ExportWorkoutFragment fragment = new ExportWorkoutFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PARAM_WORKOUT_ID", workoutId);
        fragment.setArguments(bundle);
        return fragment;
    }
}
