package app.screens;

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

import i.b.k.l_2;
import i.m.d.q;
import i.m.d.x;

import org.myworkouts.R;

/**
 * Screen hosting the weight scale fragment, with toolbar up navigation and menu entries for help,
 * diagnosis and settings.
 */
public class ExtraSettingsActivity extends l_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        final Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        L(my_toolbar);

        final i.b.k.a actionBar = H();
        if (actionBar != null) {
            actionBar.m(true);
        }

        q fm = this.C();
        // Add the fragment only on first creation. After recreation the fragment manager restores
        // the "weight" fragment itself, so adding it again would show two.
        if (savedInstanceState == null) {
            WeightScaleFragment fragment = new WeightScaleFragment();

            x ft = new i.m.d.a(fm);
            ft.i(R.id.content_main, fragment, "weight");
            ft.e();
        }

        AnalyticsTracker.getInstance().track(AnalyticsEvent.Weight);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.main, menu);  // always

        // The help entry appears only when this screen's help page exists.
        if (InfoActivity.htmlExists(this, "help/weight-scale"))
            this.getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow just closes this screen.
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

        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
