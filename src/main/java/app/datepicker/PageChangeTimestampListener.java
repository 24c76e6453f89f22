/*
 * A pager listener that records, in the pager's lastFlingMillis, the wall-clock time of every page
 * selection.
 */
package app.datepicker;

import androidx.viewpager.widget.ViewPager;

import com.goebl.myworkouts.view.MwoViewPager;

public class PageChangeTimestampListener extends ViewPager.SimpleOnPageChangeListener {

    public final MwoViewPager pager;

    public PageChangeTimestampListener(MwoViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageSelected(int position) {
        this.pager.lastFlingMillis = System.currentTimeMillis();
    }
}
