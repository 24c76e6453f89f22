package app.datepicker;

import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Ties a TabLayout to a ViewPager in both directions. It also expands the app bar on tab
 * callbacks.
 */
public final class TabLayoutHelper {

    public interface TabIconProvider {
        int getIconResId(int index);
    }

    public static final void bindTabLayout(
            final TabLayout       tabLayout,
            final ViewPager       viewPager,
            final AppBarLayout appBarLayout
    ) {
        // Icon tabs are only added when the adapter implements TabIconProvider. Otherwise no tabs
        // are created here.
        if ((viewPager.getAdapter() != null) && (viewPager.getAdapter() instanceof TabIconProvider)) {
            // make tabs show images
            final i.y.a.a adapter = viewPager.getAdapter();
            final int count = adapter.d();

            for (int index = 0; index < count; index++) {
                final TabLayout.g tab = tabLayout.h();

                i.y.a.a adapter2 = viewPager.getAdapter();

                TabIconProvider ip = (TabIconProvider) adapter2;
                int iconResId = ip.getIconResId(index);
                // The tab's parent view supplies the context for loading the icon, so a tab
                // without one fails immediately.
                final HorizontalScrollView parent = tab.g;
                if (parent == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }
                tab.b(i.b.l.a.a.b(parent.getContext(), iconResId));
                tabLayout.a(tab, tabLayout.b_4.isEmpty());
            }
        }


        // appBarLayout may be null. Then only the pager follows the selected tab.
        final TabLayout.d tabListener = new TabLayout.d() {

            @Override
            public void a(TabLayout.g g4) {
                // expand the bar
                if (appBarLayout != null) {
                    final boolean isExpanded = true;
                    appBarLayout.setExpanded(isExpanded);
                }
            }

            @Override
            public void c(TabLayout.g tab) {
                if (tab == null) {
                    return;
                }
                // expand the bar
                if (appBarLayout != null) {
                    final boolean isExpanded = true;
                    appBarLayout.setExpanded(isExpanded);
                }
                // propagate change to viewpager
                viewPager.setCurrentItem(tab.d);
            }

            @Override
            public void b(TabLayout.g tab) {

            }
        };
        if (!tabLayout.F.contains(tabListener)) {
            tabLayout.F.add(tabListener);
        }

        // keep the selected tab in sync with the viewpager
        viewPager.b(new ViewPager.k_2() {
            @Override
            public void c(int position) {
                // viewpager page changed, propagate to tab
                final TabLayout.g tab = tabLayout.g(position);
                // A position with no matching tab is ignored.
                if (tab != null) {
                    tab.a();
                }
            }
        });
    }
}
