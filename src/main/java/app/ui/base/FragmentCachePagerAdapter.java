package app.ui.base;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter that remembers the fragments it has instantiated, by position.
 */
public abstract class FragmentCachePagerAdapter extends FragmentPagerAdapter {

    /**
     * Keyed by position. An entry exists from instantiateItem until destroyItem runs for that position, so get may return
     * null for pages not currently instantiated.
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>();

    public FragmentCachePagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @NonNull
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Fragment result = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, result);
        return result;
    }
}
