/*
 * Opens the about screen as a single fragment. Each fragment creation logs an About analytics
 * event and lets AppRateHelper decide whether to show its rating prompt.
 */
package com.goebl.myworkouts.about;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.ui.base.SingleFragmentActivity;
import app.about.AboutFragment;
import app.about.AppRateHelper;
import app.workout.support.AnalyticsEvent;

public class AboutActivity extends SingleFragmentActivity {
  @Override
  public Fragment createFragment() {
    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.About);
    (new AppRateHelper(this)).maybeShowPrompt(0);
    return new AboutFragment();
  }
}
