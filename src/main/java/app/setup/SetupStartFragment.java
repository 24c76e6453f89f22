/*
 * First setup page: it only inflates fragment_setup_start and, like SetupFinishedFragment, has no
 * title, description, embedded content or state of its own.
 */
package app.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.myworkouts.R;

public class SetupStartFragment extends Fragment {

    public SetupStartFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup fragment layout
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_setup_start, container, false);
    }

}
