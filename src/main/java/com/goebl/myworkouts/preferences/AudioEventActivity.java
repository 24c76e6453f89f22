/*
 * Opens an AudioEventFragment as the single fragment and passes it the bundle stored under
 * ARG_EVENT_BUNDLE in the intent extras.
 */
package com.goebl.myworkouts.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.base.SingleFragmentActivity;
import app.settings.AudioEventFragment;

public final class AudioEventActivity extends SingleFragmentActivity {

    @Override
    public Fragment createFragment() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Missing extras or a missing event bundle throw NullPointerException, so callers must
        // supply both.
        if (extras == null) {
            throw new NullPointerException();
        }
        Bundle bundle = extras.getBundle("ARG_EVENT_BUNDLE");
        if (bundle == null) {
            throw new NullPointerException();
        }
        Fragment result = new AudioEventFragment();
        // The event bundle becomes the fragment arguments unchanged.
        result.setArguments(bundle);
        return result;
    }
}
