package app.ui.base;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import i.m.d.q;
import i.m.d.v;

/**
 * Pager adapter that remembers the fragments it has instantiated, by position.
 */
public abstract class FragmentCachePagerAdapter extends v {

    /**
     * Keyed by position. An entry exists from f until b runs for that position, so get may return
     * null for pages not currently instantiated.
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>();

    public FragmentCachePagerAdapter(final q fm) {
        super(fm);
    }

    @Override
    public void b(final ViewGroup container, final int position, final Object object) {
        fragments.remove(position);
        super.b(container, position, object);
    }

    @NonNull
    @Override
    public Object f(final ViewGroup container, final int position) {
        final Fragment result = (Fragment) super.f(container, position);
        fragments.put(position, result);
        return result;
    }
}
