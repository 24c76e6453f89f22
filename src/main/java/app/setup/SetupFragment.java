/*
 * Base for the setup steps: each subclass passes a title and a description string resource to the
 * constructor and supplies the screen to embed. After the shared fragment_setup layout is
 * inflated, onViewCreated fills the title and desc views. It then puts the subclass's content
 * fragment into fragment_host through the child fragment manager, so the embedded screen is tied
 * to this step's lifecycle.
 */
package app.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.myworkouts.R;

public abstract class SetupFragment extends Fragment {

    public @StringRes final int titleRes;
    public @StringRes final int descRes;

    public SetupFragment(@StringRes int title, @StringRes int desc) {
        super();
        titleRes = title;
        descRes = desc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup fragment layout
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // set title and description
        TextView tv = view.findViewById(R.id.title);
        tv.setText(titleRes);
        tv = view.findViewById(R.id.desc);
        tv.setText(descRes);

        // add the content fragment
        FragmentManager fm = getChildFragmentManager();
        assert fm != null;
        FragmentTransaction trans = fm.beginTransaction();
        // replace, rather than add, keeps a single content fragment in the host when the view is
        // created again.
        trans.replace(R.id.fragment_host, createContentFragment(), null);
        trans.commit();
    }

    public abstract Fragment createContentFragment();

}
