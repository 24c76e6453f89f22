package app.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import i.m.d.a;
import i.m.d.q;
import i.m.d.x;

import org.myworkouts.R;

/**
 * Base for setup pages: shows a title and description from string resources and hosts one content
 * fragment below them.
 */
public abstract class SetupFragment extends Fragment {

    public @StringRes final int titleRes;
    public @StringRes final int descRes;

    /**
     * Both arguments must be string resource ids, because they are passed directly to
     * TextView.setText.
     */
    public SetupFragment(@StringRes int title, @StringRes int desc) {
        super();
        titleRes = title;
        descRes = desc;
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);
    }

    @Override
    public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup fragment layout
        return LayoutInflater.from(A()).inflate(R.layout.fragment_setup, container, false);
    }

    /**
     * The title and description views must exist in fragment_setup, otherwise the lookups return
     * null and setText throws.
     */
    @Override
    public void y0(View view, Bundle savedInstanceState) {
        // set title and description
        TextView tv = view.findViewById(R.id.title);
        tv.setText(titleRes);
        tv = view.findViewById(R.id.desc);
        tv.setText(descRes);

        // add the content fragment
        q fm = z();
        assert fm != null;
        x trans = new a(fm);
        // A new content fragment is created each time this runs, and it is placed into the
        // fragment_host container.
        trans.i(R.id.fragment_host, createContentFragment(), null);
        trans.e();
    }

    /**
     * Must return a new instance on every call, because each call's result is placed into the
     * page.
     */
    public abstract Fragment createContentFragment();

}
