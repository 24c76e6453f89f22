package app.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import org.myworkouts.R;

/**
 * Base activity with a toolbar and a single content fragment
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Config the fragment is created with */
    public final EditWorkoutFragment.Mode config;

    /** The hosted fragment */
    public EditWorkoutFragment fragment;


    /** Constructor with the fragment config */
    public BaseActivity(EditWorkoutFragment.Mode config) {
        // The mode is fixed at construction, so every fragment this activity creates, including
        // after recreation, uses the same mode.
        this.config = config;
    }

    public void onHomePressed() {
        navigateUp(); // is defined in subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        // support Toolbar + optional ActionBar
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar() may return null, so the Up button is configured only when an
        // action bar exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // create the fragment on first start, else look up the restored one
        if (savedInstanceState == null) {
            // Only on first start; after recreation the fragment manager restores the fragment, so
            // adding it again would host a second copy.
            fragment = EditWorkoutFragment.newInstance(config);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag must match the lookup below, or the restored fragment is not found.
            transaction.add(R.id.content_main, fragment, "FRAGMENT_TAG");
            transaction.commit();
        } else {
            // Null if no fragment with this tag was restored; the cast assumes it is an
            // EditWorkoutFragment.
            fragment = (EditWorkoutFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the toolbar's Up button reports; returning true keeps super
        // from handling it too.
        if (item.getItemId() == android.R.id.home) {
            // up button is pressed (in toolbar)
            onHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when the Up button in the toolbar is pressed */
    public abstract void navigateUp();
}
