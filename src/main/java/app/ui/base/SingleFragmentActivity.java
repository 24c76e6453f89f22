/*
 * Base activity that places one fragment from createFragment into the content_main frame of the
 * activity_frame layout, with a toolbar acting as the action bar. The fragment is added only on a
 * fresh start, because the fragment manager restores it when the activity is recreated. The
 * toolbar's home button finishes the activity.
 */
package app.ui.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.myworkouts.R;

/**
 * Skeleton for activities showing one (fragment) "host in frame"
 * <p/>
 * layout is {@link R.layout#activity_frame}
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Called only when there is no saved state, so it should return a new fragment each time.
     */
    public abstract Fragment createFragment();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        final ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Skipped when restoring, so the restored fragment is not joined by a second copy.
        if (savedInstanceState == null) {
            final Fragment fragment = createFragment();
            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            // throw null throws a NullPointerException if there is no fragment manager.
            if (fragmentManager == null) throw null;
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment is added under the tag "FRAGMENT_TAG", which can be used to find it
            // again.
            fragmentTransaction.add(R.id.content_main, fragment, "FRAGMENT_TAG");
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow closes this activity rather than moving to a parent, and the item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
