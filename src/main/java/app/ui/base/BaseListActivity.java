/*
 * List activity built on FragmentActivity. When onContentChanged runs, it finds the required
 * ListView, connects the empty view and the click listener, and posts a focus request. Clicks are
 * passed to the abstract onListItemClick together with the ListView.
 */
package app.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity showing a list; its content must contain a ListView with the id android.R.id.list.
 */
public abstract class BaseListActivity extends FragmentActivity {
    /**
     * Created on the thread that constructs the activity, which is the main thread for an
     * activity, so focusListRunnable runs on the UI thread.
     */
    public final Handler handler = new Handler();
    public ListAdapter adapter;
    public ListView listView;
    /**
     * Set to true at the end of the first onContentChanged whether or not an adapter exists, so
     * later content changes reapply the current adapter, even a null one.
     */
    public boolean adapterSet = false;

    // ---------------------------------------------------------------------------------------------
    @SuppressWarnings("FieldCanBeLocal")
    public final Runnable focusListRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly, so focus is handled after the current
                    // layout pass.
                    listView.focusableViewAvailable(listView);
                }
            };

    // ---------------------------------------------------------------------------------------------
    // sets the default list layout if no list view is known yet
    public final void ensureListView() {
        if (listView != null) return;

        // Uses the platform list layout, which contains android.R.id.list; setting the content
        // view then triggers onContentChanged.
        setContentView(android.R.layout.list_content);
    }

    public abstract void onListItemClick(
            ListView l, View v, int position, long id);

    @SuppressWarnings("RedundantCast")
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        final View emptyView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        // Any content without that id fails at once, because every later step relies on listView.
        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }

        listView.setOnItemClickListener(itemClickListener);
        if (adapterSet) {
            final ListAdapter tmpAdapter = adapter;
            synchronized (this) {
                ensureListView();
                adapter = tmpAdapter;
                listView.setAdapter(adapter);
            }
        }
        handler.post(focusListRunnable);
        adapterSet = true;
    }

    @NonNull public final AdapterView.OnItemClickListener itemClickListener =
            (parent, v, position, id)
                    -> onListItemClick((ListView) parent, v, position, id);

    @Override
    public void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        // Ensures a list view exists before the platform restores view state into it.
        ensureListView();
        super.onRestoreInstanceState(savedInstanceState);
    }
}
