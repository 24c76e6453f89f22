/*
 * Shows the important-hints setup fragment in a single-fragment activity and logs an
 * AboutImportantHints analytics event each time the fragment is created.
 */
package com.goebl.myworkouts.about;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.ui.base.SingleFragmentActivity;
import app.setup.SetupImportantHintsFragment;
import app.workout.support.AnalyticsEvent;

public class ImportantHintsActivity extends SingleFragmentActivity {
  @Override
  public Fragment createFragment() {
    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.AboutImportantHints);
    return new SetupImportantHintsFragment();
  }
}
