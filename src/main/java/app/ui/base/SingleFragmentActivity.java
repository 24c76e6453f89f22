package app.ui.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import i.b.k.l_2;
import i.m.d.q;
import i.m.d.x;

import org.myworkouts.R;

/**
 * Skeleton for activities showing one (fragment) "host in frame"
 * <p/>
 * layout is {@link R.layout#activity_frame}
 */
public abstract class SingleFragmentActivity extends l_2 {

    public abstract Fragment createFragment();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        this.L(toolbar);
        final i.b.k.a actionBar = this.H();
        if (null != actionBar) {
            actionBar.m(true);
        }
        // Only on first creation. After recreation the saved state brings the fragment back, and
        // adding another would stack a second copy under the same tag.
        if (savedInstanceState == null) {
            final Fragment fragment = createFragment();
            final q fragmentManager = this.C();
            if (fragmentManager == null) throw null;
            final x fragmentTransaction = new i.m.d.a(fragmentManager);
            fragmentTransaction.g(R.id.content_main, fragment, "FRAGMENT_TAG", 1);
            fragmentTransaction.e();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's home button closes this activity instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
