/*
 * A ViewPager in which map views and bar histogram views keep their own horizontal drags, as long
 * as more than 1200 ms have passed since lastFlingMillis. Separately, it listens on the default
 * EventBus while attached to a window and turns each FlingEvent into a move of one page, clamped
 * to the adapter's range.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.datepicker.FlingEvent;
import app.datepicker.PageChangeTimestampListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.mapsforge.map.android.view.MapView;

public class MwoViewPager extends ViewPager {

    /**
     * Wall-clock milliseconds, compared with the current time in canScroll.
     */
    public long lastFlingMillis;

    public MwoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new PageChangeTimestampListener(this));
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // map and histogram children keep their drags unless lastFlingMillis is at most 1200ms old
        if ((v instanceof MapView || v instanceof BarHistogramView)
                && System.currentTimeMillis() - lastFlingMillis > 1200) {
            // Reporting that the child can scroll makes the pager leave the drag to the child
            // instead of paging.
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and unregistered on detach, so the bus never delivers
        // events to a detached pager.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHorizontalFling(FlingEvent event) {
        // a positive velocity pages back, otherwise forward
        int delta = event.velocity > 0 ? -1 : 1;
        int pos = getCurrentItem();
        if (delta < 0) {
            // On the first or last page a fling past the edge is ignored; the forward check
            // assumes an adapter is set.
            if (pos>0) {
                setCurrentItem(pos - 1);
            }
        } else {
            if (pos<getAdapter().getCount() - 1) {
                setCurrentItem(pos + 1);
            }
        }
    }
}
