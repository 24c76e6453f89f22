/*
 * Backs a reorderable list of item names. Each row shows the label mapped to its name, a drag
 * handle and a delete control. The adapter holds the caller's list itself, not a copy, so the
 * owner changes that list and sends the notify calls. Touching a handle asks touchHelper to start
 * a drag, and the delete control reports the row's name and label to the listener.
 */
package app.tacho;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.List;
import java.util.Map;

import org.myworkouts.R;

public class TachoSorterAdapter extends RecyclerView.Adapter<TachoSorterAdapter.TachoSorterViewHolder> {

	public final List<String> items;
	public final Map<String, String> labels;
	public final ItemActionListener listener;
	/**
	 * This must be assigned before any drag handle is touched, since the touch listener calls it
	 * directly.
	 */
	public ItemTouchHelper touchHelper;

	public TachoSorterAdapter(List<String> items, Map<String, String> labels, ItemActionListener listener) {
		this.items = items;
		this.labels = labels;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(final TachoSorterViewHolder tachoSorterViewHolder, int i) {
		final String item = items.get(i);
		// Without a map the raw name is shown; a name with no entry in the map gets a null label.
		final String label = labels == null ? item : labels.get(item);
		tachoSorterViewHolder.text.setText(label);
		// Returning false lets the touch event carry on after the drag has been started.
		tachoSorterViewHolder.dragHandle.setOnTouchListener((view, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				touchHelper.startDrag(tachoSorterViewHolder);
			}
			return false;
		});
		// The name and label are captured at bind time and passed to the listener as they were
		// then.
		tachoSorterViewHolder.deleteButton.setOnClickListener(view -> listener.onItemChosen(item, label));

	}

	@Override
	public TachoSorterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return new TachoSorterViewHolder(LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.list_item_tacho_sorter, viewGroup, false));
	}

	public interface ItemActionListener {
		void onItemChosen(String item, String label);
	}

	public static class TachoSorterViewHolder extends RecyclerView.ViewHolder {
		public final TextView text;
		public final View dragHandle, deleteButton;

		public TachoSorterViewHolder(View rootView) {
			super(rootView);
			text = rootView.findViewById(R.id.textView);
			dragHandle = rootView.findViewById(R.id.dragHandle);
			deleteButton = rootView.findViewById(R.id.delete);
		}
	}
}
