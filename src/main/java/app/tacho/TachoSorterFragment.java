package app.tacho;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import i.t.e.n_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.myworkouts.R;

public class TachoSorterFragment extends Fragment {

	public RecyclerView list;
	public RecyclerView.m_2 layoutManager;
	public TachoSorterAdapter adapter;

	public List<String> items;
	public Map<String, String> labels;

	/**
	 * Items travel as a string in the arguments bundle, which the platform restores when it
	 * re-creates the fragment.
	 */
	public static TachoSorterFragment newInstance(String serializedItems) {
		Bundle bundle = new Bundle();
		bundle.putString("argItems", serializedItems);
		TachoSorterFragment fragment = new TachoSorterFragment();
		fragment.L0(bundle);
		return fragment;
	}

	@Override
	public void b0(Bundle savedInstanceState) {
		super.b0(savedInstanceState);
		M0(true);

		Bundle arguments = this.g_2;
		// A fragment created without newInstance has no arguments and fails here.
		if (arguments == null) {
			throw new IllegalArgumentException();
		}
		final String serItems = arguments.getString("argItems");

		// Every type with a label resource is keyed by its enum name; none is excluded.
		labels = new HashMap<>();
		for (TachoItemType r : TachoItemType.values()) {
			if (r.labelRes != 0) {
				labels.put(r.name(), M(r.labelRes));
			}
		}
		// Parsing turns unknown names into "none", so items may contain a key that has no label.
		final List<TachoItemType> list = TachoItemType.parse(serItems);
		items = new ArrayList<>(list.size());
		for (TachoItemType item : list) {
			items.add(item.name());
		}
	}

	@Override
	public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tacho_item_sorter, container, false);
	}

	@Override
	public void e0(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.add_item_menu, menu);
	}

	@Override
	public boolean o0(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.insert_item: {
				i.m.d.d activity = x();
				if (activity != null) {
					// Alle verf. Items
					HashSet<String> allItems = new LinkedHashSet<>(labels.keySet());
					for (String s : items) {
						allItems.remove(s);
					}

					final int cnt = allItems.size();
					// When everything is already listed, a toast is shown instead of an empty
					// dialog.
					if (cnt == 0) {
						Toast.makeText(activity, R.string.no_more_items, Toast.LENGTH_SHORT).show();
					} else {
						// itemKeys and itemLabels share indices, so a dialog index maps back to
						// its key.
						final String[] itemLabels = new String[cnt];
						final String[] itemKeys = new String[cnt];
						int i = 0;
						for (String key : allItems) {
							itemKeys[i] = key;
							itemLabels[i] = labels.get(key);
							i++;
						}
						final boolean[] checked = new boolean[cnt];
						final i.b.k.k_2.a builder = new i.b.k.k_2.a(activity);
						// multi choice list of the remaining items
						final AlertController.b_2 params = builder.a_4;
						params.s = itemLabels;
						// Ticking only records the choice in checked. Nothing is added until OK.
						params.C = (DialogInterface.OnMultiChoiceClickListener) (dialog, which, isChecked) -> checked[which] = isChecked;
						params.y = checked;
						params.z = true;
						builder.j(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
						builder.l(android.R.string.ok, (dialog, which) -> addSelectedItems(cnt, checked, itemKeys, dialog, which));
						builder.a().show();

					}
				}
				// The insert action is reported as handled even without an activity.
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public void y0(View view, Bundle savedInstanceState) {
		view.setTag("acme-TISF");
		list = view.findViewById(R.id.recyclerView);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(x());
		list.setLayoutManager(layoutManager);

		// specify an adapter
		adapter = new TachoSorterAdapter(items, labels, removeListener);
		list.setAdapter(adapter);

		// add drag'n'drop support
		n_2 touchHelper = new n_2(new n_2.d() {
		});
		// attach the touch helper to the list
		RecyclerView target = list;
		// Nothing is done if the helper is already on this list. Otherwise any previous list is
		// detached and its state discarded first.
		RecyclerView previous = touchHelper.r;
		if (previous != target) {
			if (previous != null) {
				previous.g0(touchHelper);
				RecyclerView attached = touchHelper.r;
				RecyclerView.q touchListener = touchHelper.B;
				attached.q.remove(touchListener);
				if (attached.r_2 == touchListener) {
					attached.r_2 = null;
				}
				List<RecyclerView.o> attachListeners = touchHelper.r.D;
				if (attachListeners != null) {
					attachListeners.remove(touchHelper);
				}
				for (int i = touchHelper.p.size() - 1; i >= 0; i--) {
					n_2.f recoverAnimation = touchHelper.p.get(0);
					touchHelper.m.a(recoverAnimation.f);
				}
				touchHelper.p.clear();
				touchHelper.x = null;
				touchHelper.y = -1;
				VelocityTracker velocityTracker = touchHelper.t;
				if (velocityTracker != null) {
					velocityTracker.recycle();
					touchHelper.t = null;
				}
				n_2.e gestureListener = touchHelper.A;
				if (gestureListener != null) {
					gestureListener.b = false;
					touchHelper.A = null;
				}
				if (touchHelper.z != null) {
					touchHelper.z = null;
				}
			}
			touchHelper.r = target;
			if (target != null) {
				Resources resources = target.getResources();
				// Swipe escape velocities come from dimension resources of the new list.
				touchHelper.f = resources.getDimension(i.t.b_2.item_touch_helper_swipe_escape_velocity);
				touchHelper.g = resources.getDimension(i.t.b_2.item_touch_helper_swipe_escape_max_velocity);
				// Touch slop is the platform's scaled value for this list's context.
				touchHelper.q = ViewConfiguration.get(touchHelper.r.getContext()).getScaledTouchSlop();
				touchHelper.r.g(touchHelper);
				RecyclerView attached = touchHelper.r;
				RecyclerView.q touchListener = touchHelper.B;
				attached.q.add(touchListener);
				RecyclerView current = touchHelper.r;
				if (current.D == null) {
					current.D = new ArrayList<>();
				}
				current.D.add(touchHelper);
				touchHelper.A = touchHelper.new e();
				touchHelper.z = new i.h.l.d(touchHelper.r.getContext(), touchHelper.A);
			}
		}
		// used by the adapter to start dragging
		adapter.touchHelper = touchHelper;
	}

	public void addSelectedItems(final int cnt, final boolean[] checked, final String[] keys, DialogInterface dialog, int which) {
		// Chosen items are appended, so the insert range starts at the old size. With 3 items and
		// 2 ticked, the range is positions 3 to 4, notified as (3, 2).
		final int currentSize = items.size();
		int newItems = 0;
		for (int i = 0; i < cnt; i++) {
			if (checked[i]) {
				items.add(keys[i]);
				newItems++;
			}
		}
		// No notification is sent when nothing was ticked.
		if (newItems > 0) {
			adapter.a_4.e(currentSize, newItems);
		}
	}

	public final TachoSorterAdapter.ItemActionListener removeListener = (item, label) -> {
		// The lookup is by key because drags move items, so the position from binding may be
		// stale. Only the first occurrence is removed.
		final int pos = items.indexOf(item);
		if (pos >= 0) {
			items.remove(pos);
			adapter.d(pos);
		}
	};
}
