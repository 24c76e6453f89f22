/*
 * Hosts the weight scale screen. It shows a toolbar whose home button closes the screen, adds a
 * WeightScaleFragment under the tag "weight" on a fresh start, and reports a Weight analytics
 * event. The options menu always holds the main menu and gains a help entry only when the weight
 * scale help page exists; choices open diagnosis, help or settings.
 */
package app.screens;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsTracker;
import app.workout.support.AnalyticsEvent;

import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.preferences.SettingsActivity;


import org.myworkouts.R;

public class ExtraSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        final Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(my_toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = this.getSupportFragmentManager();
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and a replace here would swap it for a new one.
        if (savedInstanceState == null) {
            WeightScaleFragment fragment = new WeightScaleFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_main, fragment, "weight");
            ft.commit();
        }

        // Runs on every onCreate, including recreation after a configuration change, so one visit
        // can report the event more than once.
        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Weight);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.main, menu);  // always

        if (InfoActivity.htmlExists(this, "help/weight-scale"))
            this.getMenuInflater().inflate(R.menu.help, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_diagnosis:
                startActivity(new Intent(this, DiagnosisActivity.class));
                return true;
            case R.id.action_help:
                startActivity(InfoActivity.newIntent(this, "help/weight-scale"));
                return true;
            case R.id.action_settings:
                // go to settings
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }

        // Items not handled above fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
