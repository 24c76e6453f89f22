package app.device;

import androidx.viewpager.widget.ViewPager;

/**
 * No-op page change listener for subclasses that only need some callbacks.
 */
public class EmptyPageChangeListener implements ViewPager.i_2 {

    /**
     * Both callbacks do nothing, so a subclass overrides only the one it needs.
     */
    @Override
    public void a(int i, float v, int i1) {

    }

    @Override
    public void b(int i) {

    }
}
