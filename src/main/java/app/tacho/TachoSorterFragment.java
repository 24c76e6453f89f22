/*
 * Lets the user edit the ordered list of numbers-page items. The names come from the argItems
 * string through TachoItemType.parse, or from saved state after recreation, and are shown through
 * TachoSorterAdapter. Dragging swaps entries, the delete control removes one, and the menu's
 * insert action offers the items not yet listed in a multi-choice dialog. Each edit changes the
 * shared items list first and then sends the matching notify call to the adapter. labels maps each
 * item name that has a label resource to its text.
 */
package app.tacho;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.myworkouts.R;

public class TachoSorterFragment extends Fragment {

	public RecyclerView list;
	public RecyclerView.LayoutManager layoutManager;
	public TachoSorterAdapter adapter;

	public List<String> items;
	public Map<String, String> labels;

	/**
	 * onCreate throws without arguments, so the fragment is meant to be built through this method.
	 */
	public static TachoSorterFragment newInstance(String serializedItems) {
		Bundle bundle = new Bundle();
		bundle.putString("argItems", serializedItems);
		TachoSorterFragment fragment = new TachoSorterFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle arguments = getArguments();
		if (arguments == null) {
			throw new IllegalArgumentException();
		}
		final String serItems = arguments.getString("argItems");

		// none has labelRes 0 and so gets no entry; it is never offered for insertion and has no
		// label text in the list.
		labels = new HashMap<>();
		for (TachoItemType r : TachoItemType.values()) {
			if (r.labelRes != 0) {
				labels.put(r.name(), getString(r.labelRes));
			}
		}
		final List<TachoItemType> list = TachoItemType.parse(serItems);
		items = new ArrayList<>(list.size());
		for (TachoItemType item : list) {
			items.add(item.name());
		}
		// A saved list replaces the parsed one, so the user's order and edits survive recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey("stateItems")) {
			items = savedInstanceState.getStringArrayList("stateItems");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A copy is stored, so later edits to items do not change the saved state.
		outState.putStringArrayList("stateItems", new ArrayList<>(items));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tacho_item_sorter, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.add_item_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.insert_item: {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					// Alle verf. Items
					HashSet<String> allItems = new LinkedHashSet<>(labels.keySet());
					for (String s : items) {
						allItems.remove(s);
					}

					final int cnt = allItems.size();
					if (cnt == 0) {
						Toast.makeText(activity, R.string.no_more_items, Toast.LENGTH_SHORT).show();
					} else {
						final String[] itemLabels = new String[cnt];
						final String[] itemKeys = new String[cnt];
						int i = 0;
						for (String key : allItems) {
							itemKeys[i] = key;
							itemLabels[i] = labels.get(key);
							i++;
						}
						// All boxes start unticked, so nothing is added unless the user ticks it.
						final boolean[] checked = new boolean[cnt];
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						// multi choice list of the remaining items
						// Ticking only records the choice in checked. Nothing is added until OK.
						builder.setMultiChoiceItems(itemLabels, checked,
								(dialog, which, isChecked) -> checked[which] = isChecked);
						builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
						// OK passes the ticked state, the keys and the count to addSelectedItems.
						builder.setPositiveButton(android.R.string.ok, (dialog, which) -> addSelectedItems(cnt, checked, itemKeys, dialog, which));
						builder.create().show();

					}
				}
				// The menu action counts as handled even when there is no activity.
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setTag("acme-TISF");
		list = view.findViewById(R.id.recyclerView);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(getActivity());
		list.setLayoutManager(layoutManager);

		// specify an adapter
		adapter = new TachoSorterAdapter(items, labels, removeListener);
		list.setAdapter(adapter);

		// add drag'n'drop support: a dragged row swaps places with the rows it passes
		ItemTouchHelper touchHelper = new ItemTouchHelper(
				new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
				// The list is swapped first and then the move is reported; each step of a drag
				// moves a row by one place.
				Collections.swap(items, from.getAdapterPosition(), to.getAdapterPosition());
				adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
				return true;
			}

			// The callback gives no swipe directions, so rows are never swiped away and this body
			// stays empty.
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			}
		});
		// attach the touch helper to the list
		touchHelper.attachToRecyclerView(list);
		// used by the adapter to start dragging
		adapter.touchHelper = touchHelper;
	}

	/**
	 * Appends the ticked keys in dialog order to the end of the list. They are reported as one
	 * range starting at the old size; with three items and two ticked, positions 3 and 4 are
	 * inserted.
	 */
	public void addSelectedItems(final int cnt, final boolean[] checked, final String[] keys, DialogInterface dialog, int which) {
		final int currentSize = items.size();
		int newItems = 0;
		for (int i = 0; i < cnt; i++) {
			if (checked[i]) {
				items.add(keys[i]);
				newItems++;
			}
		}
		if (newItems > 0) {
			adapter.notifyItemRangeInserted(currentSize, newItems);
		}
	}

	/**
	 * Removes the first entry with that name and reports its position; a name not in the list
	 * changes nothing.
	 */
	public final TachoSorterAdapter.ItemActionListener removeListener = (item, label) -> {
		final int pos = items.indexOf(item);
		if (pos >= 0) {
			items.remove(pos);
			adapter.notifyItemRemoved(pos);
		}
	};
}
