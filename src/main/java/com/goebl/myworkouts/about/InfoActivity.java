/*
 * Shows an HTML page, named by the htmlResource extra, in an InfoFragment inside a toolbar
 * activity. Callers build the intent with newIntent or newIntentWithButtons, or launch directly
 * with start. With buttons, the fragment reports clicks through onButtonClick, which sets a result
 * code and finishes, while back and up leave the default RESULT_CANCELED. Back first walks the
 * fragment's web view history. htmlExists checks a fixed list of page names for the current
 * language.
 */
package com.goebl.myworkouts.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsTracker;
import app.about.AppRateHelper;
import app.about.InfoFragment;
import app.workout.support.AnalyticsEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.myworkouts.R;

public class InfoActivity extends AppCompatActivity implements InfoFragment.ButtonClickListener {
  /**
   * Set in onCreate, either newly created or found by tag after recreation. onBackPressed reads
   * it.
   */
  public InfoFragment fragment;

  public static Intent newIntent(Context ctx, String htmlResource) {
    // A null context is only logged; the Intent is still built and returned.
    if (ctx == null) {
      Log.w("wkt-IA", "context 0 " + htmlResource);
    }
    Intent i = new Intent(ctx, InfoActivity.class);
    i.putExtra("htmlResource", htmlResource);
    return i;
  }

  public static Intent newIntentWithButtons(
      Context ctx, String htmlResource, String button1, String button2) {
    Intent i = new Intent(ctx, InfoActivity.class);
    i.putExtra("htmlResource", htmlResource);
    i.putExtra("button1Text", button1);
    i.putExtra("button2Text", button2);
    // The button variant also hides the up arrow, leaving the buttons or back as the ways out.
    i.putExtra("noHomeAsUp", true);
    return i;
  }

  public static boolean htmlExists(Context ctx, String htmlResource) {
    if (ctx == null) {
      Log.w("wkt-IA", "exists called ctx=0");
      return false;
    }

    // Each entry is a page path plus a language suffix.
    final String CHECK[] =
            {
                    "background/become-tester.de",
                    "background/become-tester.en",
                    "background/fitness-info.en",
                    "background/follow-tracks.de",
                    "background/follow-tracks.en",
                    "background/migrate-from-edge.de",
                    "background/testing.de",
                    "help/3rd-party-upload.de",
                    "help/3rd-party-upload.en",
                    "help/about-ant.de",
                    "help/about-ant.en",
                    "help/about-bio.de",
                    "help/about-bio.en",
                    "help/about-ble.de",
                    "help/about-ble.en",
                    "help/about-gps.de",
                    "help/about-gps.en",
                    "help/about-maps.de",
                    "help/about-maps.en",
                    "help/about-sar.de",
                    "help/edit-workout.de",
                    "help/faq.de",
                    "help/faq.en",
                    "help/home-screen.de",
                    "help/home-screen.en",
                    "help/import-gpx.de",
                    "help/log-new-workout.de",
                    "help/running-workout.de",
                    "help/save-stopped-workout.de",
                    "help/sensor-profiles-solo.de",
                    "help/sensor-profiles-solo.en",
                    "help/sensor-profiles.de",
                    "help/sensor-profiles.en",
                    "help/settings.de",
                    "help/settings.en",
                    "help/special-menu.de",
                    "help/special-menu.en",
                    "help/start-workout.de",
                    "help/sync.de",
                    "help/sync.en",
                    "help/weight-scale.de",
                    "help/wo-levels-list.de",
                    "help/wo-levels-list.en",
                    "help/wo-types-list.de",
                    "help/wo-types-list.en",
                    "help/workout-list.de",
                    "help/workout-view.de",
                    "legal/accept-tos-fresh-install.de",
                    "legal/accept-tos-fresh-install.en",
                    "legal/accept-tos-update.de",
                    "legal/accept-tos-update.en",
                    "legal/open-source-licenses.en",
                    "legal/privacy-edge.de",
                    "legal/privacy.de",
                    "legal/privacy.en",
                    "legal/terms-of-use.de",
                    "legal/terms-of-use.en",
            };

    // For example, "help/sync" with isoLangCode "en" becomes "help/sync.en", which is listed, so
    // the result is true. "help/import-gpx" with "en" gives false, since only its .de entry is
    // listed.
    String ref = htmlResource + '.' + ctx.getString(R.string.isoLangCode);

    // Joins the names with '|' and then tests whether ref occurs anywhere in the joined text.
    StringBuilder sb = new StringBuilder(8000);
    for (String s : CHECK) {
      if (sb.length() > 0) {
        sb.append('|');
      }
      sb.append(s);
    }

    if (sb.toString().contains(ref)) {
      return true;
    }

    return false;
  }

  public static void start(Context ctx, String htmlResource) {
    Intent i = new Intent(ctx, InfoActivity.class);
    i.putExtra("htmlResource", htmlResource);
    ctx.startActivity(i);
  }

  @Override
  public void onBackPressed() {
    InfoFragment fragment = this.fragment;
    boolean wentBack = false;
    // navigate back inside the web view history first
    if (!fragment.noHistory && fragment.webView.canGoBack()) {
      fragment.webView.goBack();
      wentBack = true;
    }
    if (!wentBack) {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    // Default result, so leaving by back or up reports RESULT_CANCELED. Only onButtonClick
    // replaces it.
    setResult(RESULT_CANCELED);

    setContentView(R.layout.activity_frame);

    Toolbar toolbar = findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      // The up arrow is shown unless the intent asked for noHomeAsUp.
      if (!intent.getBooleanExtra("noHomeAsUp", false)) {
        ab.setDisplayHomeAsUpEnabled(true);
      }
    }

    FragmentManager fm = getSupportFragmentManager();
    // On first creation the fragment is built and added. After recreation the FragmentManager
    // restores it, so it is only looked up by tag, and the analytics event and launch count are
    // not repeated.
    if (savedInstanceState == null) {
      String htmlResource = intent.getStringExtra("htmlResource");
      String button1Text = intent.getStringExtra("button1Text");
      String button2Text = intent.getStringExtra("button2Text");

      fragment = new InfoFragment();
      Bundle args = new Bundle();
      args.putString("htmlResource", htmlResource);
      // Absent button extras add no key to the fragment's arguments.
      if (button1Text != null) {
        args.putString("button1Text", button1Text);
      }
      if (button2Text != null) {
        args.putString("button2Text", button2Text);
      }
      fragment.setArguments(args);

      FragmentTransaction transaction = fm.beginTransaction();
      transaction.add(R.id.content_main, fragment, "FRAGMENT_TAG");
      transaction.commit();

      AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Info, htmlResource);
      AppRateHelper.incrementLaunchCount(this, 1);
    }
    else {
      fragment = (InfoFragment) fm.findFragmentByTag("FRAGMENT_TAG");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up finishes rather than navigating to a parent, leaving the result at RESULT_CANCELED.
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onButtonClick(int index) {
    // Index 1 maps to RESULT_FIRST_USER (1), and any other index maps to RESULT_FIRST_USER + 1
    // (2).
    setResult(index == 1 ? RESULT_FIRST_USER : RESULT_FIRST_USER + 1);
    finish();
  }
}
