package app.device;

import androidx.viewpager.widget.ViewPager;

/**
 * No-op page change listener for subclasses that only need some callbacks.
 */
public abstract class EmptyPageChangeListener implements ViewPager.OnPageChangeListener {

    /**
     * Both callbacks do nothing, so a subclass overrides only the one it needs.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
