/*
 * Lists workout types from WorkoutProvider: a CursorLoader started in onViewCreated delivers a
 * cursor that onLoadFinished swaps into a SimpleCursorAdapter, and the fragment itself binds each
 * row's views as the adapter's ViewBinder. Tapping a row opens WorkoutTypeEditActivity with action
 * edit unless setupMode is on, and the options menu creates a new type or opens help. A long press
 * offers Delete behind a confirmation dialog. Tapping a favorite icon flips that type's favorite
 * flag through WorkoutTypeDao.
 */
package app.quasalix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.analytics.AnalyticsTracker;
import app.data.ColorPreset;
import app.log.EventLog;
import app.provider.WorkoutProvider;
import app.provider.WorkoutTypeDao;
import app.workout.support.AnalyticsEvent;
import app.workout.support.ZoneResourceIds;

import com.goebl.droidlib.view.BorderedTextView;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.types.WorkoutTypeEditActivity;

import org.myworkouts.R;

import i.v.v;

/**
 * List workout types.
 * <p/>
 * Menu: insert, info
 * <p/>
 * Context menu for long-click:<br/>
 * delete.
 */
public class QuasaLixFragment
		extends ListFragment
		implements LoaderManager.LoaderCallbacks, SimpleCursorAdapter.ViewBinder {

	private static final int DELETE_ITEM = 2;

	public SimpleCursorAdapter adapter;

	/**
	 * Read from the ARG_SETUP argument and false when that is absent; when set, row taps do
	 * nothing and the list is sorted by name.
	 */
	public boolean setupMode;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		setupMode = args != null && args.getBoolean("ARG_SETUP", false);
	}

	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.add_item_menu, optionsMenu);
		
		// The help entry appears only when InfoActivity.htmlExists reports the page, which is the
		// same path action_help opens.
		if (InfoActivity.htmlExists(getContext(), "help/wo-types-list")) {
			menuInflater.inflate(R.menu.help, optionsMenu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.insert_item:
				Intent intent = new Intent(getActivity(), WorkoutTypeEditActivity.class);
				// Opens the edit screen with action create and no row URI, unlike onListItemClick,
				// which sends edit together with one.
				intent.setAction("create");
				startActivity(intent);
				return true;

			case R.id.action_help:				
				String uri = "help/wo-types-list"; 
				startActivity(InfoActivity.newIntent(getActivity(), uri));
				return true;
		}
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater infoInflater, ViewGroup unused, Bundle bundle) {
		return infoInflater.inflate(R.layout.wo_types_list, unused, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView();
		getListView();
		getListView().setDividerHeight(2);

		// these columns and viewNames are related!
		String[] columns = { "abbr", 
                             "name",
                             "favorite"};
		int[] viewNames = {  R.id.wo_type_abbr, 
                             R.id.wo_type_name,
	                         R.id.fav_icon};
	    // Starts loader 0 with this fragment as the callbacks. The cursor arrives in onLoadFinished
	    // and is released in onLoaderReset.
	    LoaderManager.getInstance(this).initLoader(0, null, this);

        // a cursor adapter binds the loaded rows to the item views
		adapter = new SimpleCursorAdapter(getContext(), R.layout.wo_types_item, null, columns, viewNames, 0);
		// Hands this fragment to the adapter, which then calls back into setViewValue for each
		// bound view.
		adapter.setViewBinder(this);

        // The adapter starts without a cursor, so the list stays empty until onLoadFinished swaps
        // one in.
        setListAdapter(adapter);
        getListView();
        // Registering the fragment makes a long press on a row call onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, final long id) {
		if (setupMode) return;

		Intent newIntent = new Intent(getActivity(), WorkoutTypeEditActivity.class);
		newIntent.setAction("edit");

		// id is the row id the cursor adapter read from the _id column; appended to
		// contentUriSlash, it travels under the item MIME-type key.
		Uri uri = ContentUris.withAppendedId(WorkoutProvider.WoTypes.contentUriSlash, id);
		newIntent.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type", uri);
		startActivity(newIntent);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// setViewValue runs once per bound view, so wt is rebuilt from the current row three times
		// per row.
		ColorPreset wt = v.workoutTypeFromRow(cursor);

		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			if (view.getId() == R.id.wo_type_abbr) {
				// The abbreviation view must be a BorderedTextView, or this cast fails.
				BorderedTextView btv = (BorderedTextView) tv;

				// One color index picks both the text color from zoneTextAltIds and the border
				// color from zoneTextIds, so it must be in range for both arrays.
				int colorIndex = wt.getColorIndex();
				tv.setTextColor(getResources().getColor(ZoneResourceIds.zoneTextAltIds[colorIndex]));
				btv.setBorderColor(getResources().getColor(ZoneResourceIds.zoneTextIds[colorIndex]));
				tv.setText(wt.abbr);
				// Returning true tells SimpleCursorAdapter this view is bound; the final false
				// lets the adapter apply its default binding.
				return true;
			} else if (view.getId() == R.id.wo_type_name) {
				tv.setText(wt.name);
				return true;
			}
		}

		if (view.getId() == R.id.fav_icon && view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageResource(wt.favorite ?
					R.drawable.ic_favorite
				: R.drawable.ic_no_favorite);
			
			// A fresh listener is attached on each bind, so a recycled icon always carries the
			// wt.sequence of the row it now shows.
			View.OnClickListener clickListener = new FavoriteClickListener(wt.sequence);
			iv.setOnClickListener(clickListener);
			
			return true;
		}
		return false;
	}

	/*
	 * Called when a context menu for the ListView is being built. 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity gets to add its own items before Delete is appended.
        requireActivity().onCreateContextMenu(menu, v, menuInfo);

		menu.add(Menu.NONE, DELETE_ITEM, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == DELETE_ITEM) {
			final long id = info.id;
			
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();
			tracker.sendEvent(AnalyticsEvent.WoTypeEdit, "confirm-delete");
			
			// One listener serves both buttons; confirmDelete checks which button was pressed.
			DialogInterface.OnClickListener clickListener = (dialog, which) -> confirmDelete(id, dialog, which);

			Activity owner = getActivity();
			// Without an attached activity no dialog is shown, yet the item still counts as
			// handled and the confirm-delete event has already been sent.
			if (owner != null) {
				Log.w("demo-WTLF", "show alert confirm del wo-type");
				AlertDialog.Builder builder = new AlertDialog.Builder(owner);
				String message = owner.getString(R.string.alert_message_confirm_workout_type_delete);
				builder.setMessage(message);
				builder.setNegativeButton(
						R.string.cancel, clickListener);
				builder.setPositiveButton(
						R.string.yes, clickListener);
				builder.create().show();
			}
			return true;
		} else {
			return false;
		}
	}

	// DialogInterface.OnClickListener
	public void confirmDelete(final long id, DialogInterface dialog, int which) {
		// Only the positive button deletes; Cancel leaves the row untouched.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Activity activity = getActivity();
			if (activity != null) {
				ContentResolver resolver = activity.getContentResolver();
				Uri workoutTypeUri = ContentUris.withAppendedId(WorkoutProvider.WoTypes.contentUriSlash, id);
				int result = resolver.delete(workoutTypeUri, null, null);
				// Any count other than exactly one deleted row, whether zero or several, is
				// treated as failure: it is logged, shown as a toast and written to EventLog.
				if (1 != result) {
					Log.w("demo-TDAO", "remove failed; record not deleted; id=" + id);
				}
				boolean deleted = 1 == result;
				if (!deleted) {
									
					String message = activity.getString(R.string.toast_failed_to_delete_workout_type);
					// 1 is the value of Toast.LENGTH_LONG.
					int toastDuration = 1;
					Toast.makeText(getContext(), message, toastDuration).show();
										
					EventLog.DEFAULT.log(EventLog.Level.WARN, message);
				}
			}
			// The delete event is sent whenever Yes is pressed, even without an activity or after
			// a failed delete.
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();
			tracker.sendEvent(AnalyticsEvent.WoTypeEdit, "delete");
		}
	}		

	public void setCursor(Cursor cursor) {
		// swapCursor does not close the previous cursor; the CursorLoader manages cursor
		// lifetimes.
		adapter.swapCursor(cursor);
	}

	/**
	 * Loads the workout types, sorted by name in setup mode.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null sort order leaves the provider's default ordering, and with no selection all rows
		// load.
		String sortOrder = setupMode ? "name" : null;
        return new CursorLoader(
                getContext(),
				WorkoutProvider.WoTypes.contentUri, 
				WorkoutProvider.WoTypes.projection,
                null,
	            null, 
                sortOrder);
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		setCursor((Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	// ========================================================================
	// Favorite
	
	/** 
	 * Toggles the favorite flag of a workout type when its icon is clicked.
	 */
	public class FavoriteClickListener implements View.OnClickListener {
		public final long workoutTypeId;

		public FavoriteClickListener(final long workoutTypeId) {
			this.workoutTypeId = workoutTypeId;
		}

		@Override
		public void onClick(View favIcon) {
			QuasaLixFragment.toggleFavorite(QuasaLixFragment.this, workoutTypeId);
		}
	}

	public static void toggleFavorite(QuasaLixFragment listFragment, long workoutTypeId) {
		final Activity activity = listFragment.getActivity();
		if (activity != null) {
			WorkoutTypeDao dao = new WorkoutTypeDao(activity.getContentResolver());
			Uri uri = ContentUris.withAppendedId(WorkoutProvider.WoTypes.contentUriSlash, workoutTypeId);
			// The flag is flipped on the row read fresh from the provider, not on the bound value,
			// and then written back with update.
			ColorPreset wt = dao.findByUri(uri);
			wt.favorite = ! wt.favorite;
			dao.update(wt);
		}
	}
	
}
