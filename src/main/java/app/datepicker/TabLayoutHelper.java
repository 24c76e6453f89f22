/*
 * Links a TabLayout, a ViewPager and an optional AppBarLayout in both directions. When the pager's
 * adapter implements TabIconProvider, one icon tab is created per page. Selecting a tab expands
 * the app bar and moves the pager to that page. Selecting a page selects the matching tab.
 * Reselecting the current tab only expands the bar. Both listeners are added on every call.
 */
package app.datepicker;

import android.widget.HorizontalScrollView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public final class TabLayoutHelper {

    public interface TabIconProvider {
        int getIconResId(int index);
    }

    public static final void bindTabLayout(
            final TabLayout       tabLayout,
            final ViewPager       viewPager,
            final AppBarLayout appBarLayout
    ) {
        // Tabs are created only for adapters that supply icons. With any other adapter, no tabs
        // are added here, but the listeners below are still attached.
        if ((viewPager.getAdapter() != null) && (viewPager.getAdapter() instanceof TabIconProvider)) {
            // make tabs show images
            final PagerAdapter adapter = viewPager.getAdapter();
            final int count = adapter.getCount();

            for (int index = 0; index < count; index++) {
                final TabLayout.Tab tab = tabLayout.newTab();

                PagerAdapter adapter2 = viewPager.getAdapter();

                TabIconProvider ip = (TabIconProvider) adapter2;
                int iconResId = ip.getIconResId(index);
                final HorizontalScrollView parent = tab.parent;
                if (parent == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }
                // Each icon is loaded through AppCompatResources, using the context of the tab's
                // parent. A tab that has no parent causes the exception above.
                tab.setIcon(AppCompatResources.getDrawable(parent.getContext(), iconResId));
                // Only the first tab added is marked selected, because the tab count is 0 just for
                // that tab.
                tabLayout.addTab(tab, tabLayout.getTabCount() == 0);
            }
        }


        final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab g4) {
                // expand the bar
                if (appBarLayout != null) {
                    final boolean isExpanded = true;
                    appBarLayout.setExpanded(isExpanded);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab == null) {
                    return;
                }
                // expand the bar
                if (appBarLayout != null) {
                    final boolean isExpanded = true;
                    appBarLayout.setExpanded(isExpanded);
                }
                // propagate change to viewpager
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);

        // keep the selected tab in sync with the viewpager
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // viewpager page changed, propagate to tab
                final TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    // Positions with no tab, for example when the adapter gave no icons, are
                    // skipped.
                    tab.select();
                }
            }
        });
    }
}
