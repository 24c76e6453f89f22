/*
 * Lists the special actions menu (help, GPX import, workout export, import, deletion and
 * recalculation, inter-app sync) and runs the chosen action. onCreate decides which entries to
 * hide and builds the list from MENU_ITEMS and hiddenItems; onListItemClick passes the same set to
 * turn a clicked row into a case number. Long jobs go to JobIntentService subclasses, each with
 * its own fixed job id. Inter-app sync runs through handleSyncRequest, then confirmInterAppImport
 * or chooseSyncDirection, and ends in startInterAppSync, which queues the sync with the other
 * app's id and a direction number.
 */
package app.special;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.provider.ExistingAppFinder;
import app.screens.ExtraSettingsActivity;
import app.workout.support.NotificationChannelKind;
import app.workout.support.TitledView;

import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.activities.ImportGpxActivity;
import com.goebl.myworkouts.activities.ImportWorkoutsByPickerActivity;
import com.goebl.myworkouts.service.DeleteWorkoutsIntentService;
import com.goebl.myworkouts.service.ExportWorkoutsIntentService;
import com.goebl.myworkouts.service.InterAppSyncIntentService;
import com.goebl.myworkouts.service.RecalcWorkoutsIntentService;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.ListFragment;

import i.v.v;

import java.util.HashSet;
import java.util.Set;

import org.myworkouts.R;

public class SpecialMenuFragment extends ListFragment {

	/**
	 * Title and description string ids are stored in pairs, so entry k uses indexes 2k and 2k+1,
	 * giving 18 / 2 = 9 entries. The switch cases 0 to 8 and the numbers in hiddenItems follow
	 * this pair order.
	 */
	public static final int[] MENU_ITEMS = {
	        R.string.special_info, R.string.special_info_desc,
	        R.string.import_gpx_file, R.string.import_gpx_file_description,
			R.string.special_export_workouts, R.string.special_export_workouts_desc,
			R.string.special_import_workouts, R.string.special_import_workouts_desc,
			R.string.special_delete_workouts, R.string.special_delete_workouts_desc,
			R.string.special_recalc_workouts, R.string.special_recalc_workouts_desc,
			R.string.special_inter_app_import, R.string.special_inter_app_import_desc,
			R.string.special_inter_app_sync, R.string.special_inter_app_sync_desc,
			R.string.special_weight_scale, R.string.special_weight_scale_desc,
    };
	/**
	 * Pair indexes of MENU_ITEMS that are left out of the list. The set is filled in onCreate and
	 * read on every click, so it must not change while the list is shown.
	 */
	public Set<Integer> hiddenItems;
	public ExistingAppFinder appIdProvider;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if ( context instanceof TitledView ) {
			((TitledView)context).setTitle(R.string.appbar_title_special);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.hiddenItems = new HashSet<>();
		appIdProvider = new ExistingAppFinder(getContext());
		// Entry 6, the inter-app import, is hidden when no installed app id is found.
		if ( appIdProvider.findInstalled().length == 0 ) {
			hiddenItems.add(6);
		}
        boolean infoResExists =
                InfoActivity.htmlExists(getContext(),"help/special-menu");
        if ( !infoResExists ) {
            hiddenItems.add(0);
        }
		hiddenItems.add(7);
		hiddenItems.add(8);

		// The adapter gets the same hiddenItems set as the click handler. Each row shows a title
		// and a description in simple_list_item_2.
		ListAdapter adapter = v.listAdapter(
		        getContext(), MENU_ITEMS, hiddenItems,
				android.R.layout.simple_list_item_2, new String[] { "title", "desc" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter( adapter );
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		boolean b;
		// The count passed is 9 entries. The returned number picks the action, and any value
		// outside 0 to 8 falls to the default and does nothing.
		switch ( i.v.v.entryIndex(hiddenItems, position, MENU_ITEMS.length / 2) ) {
            case 0:
                InfoActivity.start(getActivity(), "help/special-menu");
                break;
            case 1:
                startActivity( new Intent(getActivity(), ImportGpxActivity.class) );
                break;
			case 2:
				Activity a = getActivity();
				if ( a == null ) break;
				// When this returns true, the export is not started.
				b = i.v.v.warnIfNotificationsOff(a, NotificationChannelKind.IMPORTANT);
				if ( b ) break;
				Intent exportService = new Intent(getContext(), ExportWorkoutsIntentService.class);
				a.startService(exportService);
                // Export uses job id 21047; JobIntentService needs each job id to stay fixed for
                // its service class.
                JobIntentService.enqueueWork(a, ExportWorkoutsIntentService.class, 21047, exportService);
                Toast.makeText(a, a.getString(R.string.toast_started_exporting_workouts),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				startActivity( new Intent(getContext(), ImportWorkoutsByPickerActivity.class) );
				break;
			case 4:
				Activity act = getActivity();
				if ( act == null )
					break;
				Log.w("appdev-SpecialF", "show alert del all wo");
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(R.string.delete_workouts_popup_title);
				builder.setMessage(R.string.delete_workouts_popup_text);
				// The OK handler fetches the activity again, because the fragment may have been
				// detached while the dialog was open.
				builder.setPositiveButton(android.R.string.ok, (DialogInterface d, int which) -> {
					Activity innerActivity = getActivity();
					if ( innerActivity == null )
						return;
					JobIntentService.enqueueWork(innerActivity,
							DeleteWorkoutsIntentService.class,
							21045,
							new Intent(innerActivity, DeleteWorkoutsIntentService.class));
					i.v.v.dismissDialog(d, innerActivity);
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
				break;
			case 5:
				Intent recalcService = new Intent(getContext(), RecalcWorkoutsIntentService.class);
				Activity act2 = getActivity();
				if ( act2 == null )
					break;
				JobIntentService.enqueueWork(act2, RecalcWorkoutsIntentService.class, 21044, recalcService);
				Toast.makeText(act2,
						act2.getString(R.string.toast_started_recalculating_workouts),
						Toast.LENGTH_LONG).show();
				break;
			case 6:
				// inter-app-request sync
				boolean isImport = true; // true: only import, otherwise choose the direction
				handleSyncRequest(isImport);
				break;
			case 7:
				handleSyncRequest(false);
				break;
			case 8:
				startActivity( new Intent(getContext(), ExtraSettingsActivity.class) );
				break;
			default: break;
		}
	}

	/**
	 * With exactly one installed app id, the picker is skipped; with none or several, a
	 * single-choice list is shown. isImport decides whether the next step is the import
	 * confirmation or the direction choice.
	 */
	public final void handleSyncRequest(boolean isImport) {
		v.initMachineId();
		final String[] appIds = appIdProvider.findInstalled();
		if ( appIds.length == 1 ) {
			final String id = appIds[0];
			if ( isImport )
				confirmInterAppImport(id);
			else chooseSyncDirection(id);
		} else {
			Activity a = getActivity();
			if ( a == null )
				return;
			Log.w("appdev-SpecialF", "show alert sel sync p");
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(a);
			dialogBuilder.setTitle(R.string.inter_app_sync_choose_app_id);
			// A tap on a list item runs this at once; which is the tapped index into appIds.
			DialogInterface.OnClickListener doSync = (DialogInterface d, int which) -> {
				v.dismissDialog(d, getActivity());
				if ( isImport ) confirmInterAppImport(appIds[which]);
				else chooseSyncDirection(appIds[which]);
			};
			dialogBuilder.setSingleChoiceItems(appIds, 0, doSync);
			dialogBuilder.create().show();
		}
	}

	public final void confirmInterAppImport(final String appId) {
		// Both buttons share this listener: only BUTTON_POSITIVE starts the sync, with direction
		// 1, and the dialog is dismissed either way.
		DialogInterface.OnClickListener doImport = (DialogInterface d, int which) -> {
			if ( which == DialogInterface.BUTTON_POSITIVE )
				startInterAppSync(appId, 1);
			v.dismissDialog(d, getActivity());
		};
		Activity a = getActivity();
		if ( a == null )
			return;
		Log.w("appdev-SpecialF", "show alert confirm i-a-sync");
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(a);
		String confirmText = getString(R.string.inter_app_sync_confirm_import, appId);
		confirmDialogBuilder.setMessage(confirmText);
		
		confirmDialogBuilder.setPositiveButton(android.R.string.yes, doImport);
		confirmDialogBuilder.setNegativeButton(android.R.string.no, doImport);
		
		confirmDialogBuilder.create().show();
	}

	public final void chooseSyncDirection(final String appId) {
		Activity a = getActivity();
		if ( a == null )
			return;
		Log.w("appdev-SpecialF", "show alert sel sync d");
		AlertDialog.Builder dirDialogBuilder = new AlertDialog.Builder(a);
		dirDialogBuilder.setTitle(R.string.inter_app_sync_choose_direction);
		DialogInterface.OnClickListener execSelectedDirection = (DialogInterface d, int which) -> {
			// which is the 0-based index into interAppSyncDirections. The first entry gives
			// direction 1, the same number the import confirmation sends, and the second entry
			// gives 2.
			int direction = which+1;
			startInterAppSync(appId, direction);
			v.dismissDialog(d, getActivity());
		};
		dirDialogBuilder.setSingleChoiceItems(R.array.interAppSyncDirections, 0, execSelectedDirection);
		dirDialogBuilder.create().show();
	}

	public final void startInterAppSync(final String appId, int direction) {
		final Activity a = getActivity();
		if ( a == null )
			return;
		// The target app id and the direction travel as intent extras, queued under job id 21043.
		Intent params = new Intent(getContext(), InterAppSyncIntentService.class);
		params.putExtra("PARAM_OTHER_APP_ID", appId);
		params.putExtra("PARAM_DIRECTION", direction);
		JobIntentService.enqueueWork(a, InterAppSyncIntentService.class, 21043, params);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        getListView();
        getListView();
        // Divider height is given in pixels, so 2 means two physical pixels at any screen density.
        getListView().setDividerHeight(2);
    }

}
