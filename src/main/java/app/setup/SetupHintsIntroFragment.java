/*
 * Setup step that wraps SetupImportantHintsFragment in the shared title and description frame;
 * that content fragment takes no arguments.
 */
package app.setup;

import androidx.fragment.app.Fragment;

import org.myworkouts.R;

public class SetupHintsIntroFragment extends SetupFragment {
    public SetupHintsIntroFragment() {
        super(R.string.setup_important_hints_title, R.string.setup_important_hints_desc);
    }

    @Override
    public Fragment createContentFragment() {
        return new SetupImportantHintsFragment();
    }
}
