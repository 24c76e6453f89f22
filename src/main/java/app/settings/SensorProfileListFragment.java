/*
 * Lists the app's sensor profiles and lets the user copy, rename or delete them through dialogs.
 * The list shown is the very list held by the app-wide profile store, so each change is made in
 * place, saved through the app, and then pushed to the adapter with notifyDataSetChanged. If the
 * host activity implements SensorProfileActionListener, a row click goes to it instead of the
 * action dialogs. In edit mode, set by the ARG_EDIT_MODE argument, a help menu item is offered
 * when the help page exists.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.SensorProfile;
import app.data.SensorProfiles;
import app.data.WorkoutPrefs;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.types.UpdateQuasaLixIntentService;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

public class SensorProfileListFragment extends ListFragment {

    private static final String C_TAG = "app-SPLF";

    // the fragment initialization parameters
    private static final String ARG_EDIT_MODE = "ARG_EDIT_MODE";

    /**
     * True only when the fragment arguments set ARG_EDIT_MODE; it decides whether an options menu
     * is requested at all.
     */
    public boolean editMode;

    public List<SensorProfile> profiles;
    public SensorProfiles profileStore;
    public SensorProfileAdapter adapter;

    /**
     * Set in onAttach only when the host implements the interface; while it is null,
     * onListItemClick shows this fragment's own action dialogs.
     */
    public SensorProfileActionListener actionListener;

    public SensorProfileListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fragment runs outside edit mode.
        editMode = (args != null) && args.getBoolean(ARG_EDIT_MODE, false);
        setHasOptionsMenu(editMode);

        profileStore = MyWorkoutsApp.instance.getSensorProfiles();
        // The adapter is built on this same list in onViewCreated. List changes therefore show after
        // notifyDataSetChanged without rebuilding the adapter.
        profiles = profileStore.profiles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.sensor_profile_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SensorProfileAdapter(getContext(), android.R.layout.simple_list_item_1, profiles);
        ListView lvProfiles = view.findViewById(android.R.id.list);
        lvProfiles.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SensorProfileActionListener) {
            actionListener = (SensorProfileActionListener) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The help item is inflated only in edit mode and only if the help page exists, so
        // action_help can be picked only in that case.
        if (editMode && InfoActivity.htmlExists(getContext(), "help/sensor-profiles")) {
            inflater.inflate(R.menu.help, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_help) {
            Intent intent = InfoActivity.newIntent(getActivity(), "help/sensor-profiles");
            startActivity(intent);
            return true;
        }
        // Any other item is left for the host or other fragments to handle.
        return false;
    }


    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (actionListener != null) {
            // The id here is the profile id, not the row position, because the adapter reports
            // profile ids.
            actionListener.onProfileAction((ListView) view.getParent(), position, id);
        } else {
            List<String> sopts = new ArrayList<>();
            sopts.add(getString(R.string.sensor_profile_action_copy));
            if (id > 1) { // profile 1 is not deletable, not editable
                sopts.add(getString(R.string.sensor_profile_action_edit));
                sopts.add(getString(R.string.sensor_profile_action_delete));
            }
            String[] opts = sopts.toArray(new String[0]);
            Log.w(C_TAG, "show alert sel action");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.alert_title_sensor_profile_action);
            // The picked index maps to an action by its place in opts: 0 copy, 1 edit, 2 delete.
            // For profile 1 only copy is listed, so which can only be 0 there.
            alertDialog.setItems(opts, (dialog, which) -> {
                v.dismissDialog(dialog, getActivity());
                switch (which) {
                    case 0:
                        showCopyDialog((int) id);
                        break;
                    case 1:
                        showEditDialog((int) id);
                        break;
                    case 2:
                        showDeleteDialog((int) id);
                        break;
                }
            });
            alertDialog.setCancelable(true);
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    public final void showCopyDialog(final int id) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Looked up by profile id, so the copy is taken from the clicked profile wherever it sits
        // in the list.
        final SensorProfile profile = profileStore.findProfile(id);
        final EditText editText = new EditText(activity);
        editText.setText("");
        editText.setSingleLine();
        Log.w(C_TAG, "show alert cp profile");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.sensor_profile_action_copy);
        alertDialog.setMessage(getString(R.string.sensor_profile_action_copy_message));
        alertDialog.setView(editText);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) ->
                copyProfile(editText, profile, dialog, which));
        alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    /**
     * Adds a copy of profile under the typed name, with an id one above the largest existing id.
     * With ids 1, 2 and 5 the loop ends at 5 and the copy gets 6; with only profile 1 it gets 2. A
     * name the store reports as taken gets a toast, and nothing is added.
     */
    public void copyProfile(EditText editText, SensorProfile profile, DialogInterface dialog, int id) {
        String name = editText.getText().toString();
        if (profileStore.nameExists(name)) {
            Toast.makeText(getActivity(), R.string.sensor_profile_invalid_name, Toast.LENGTH_LONG).show();
            return;
        }
        // When just one profile exists, the settings object from createSettings is first copied
        // into it, so the duplicate is made from that profile after the copyTo.
        if (profiles.size() <= 1) { // only one profile in the list
            MyWorkoutsApp.instance.createSettings().copyTo(profile);
        }
        SensorProfile newProfile = profile.copy();
        // Starting at 1 keeps the new id at 2 or above even if the list held no higher id.
        int newId = 1;
        for (SensorProfile sp : profileStore.profiles) {
            newId = Math.max(newId, sp.id);
        }
        newProfile.id = newId + 1;
        newProfile.name = name;
        // Adding here also changes the store's list and the adapter's data, since all three are
        // the same list; saving follows so the stored profiles match the screen.
        profiles.add(newProfile);
        MyWorkoutsApp.instance.saveSensorProfiles();
        adapter.notifyDataSetChanged();
    }

    public final void showEditDialog(final int id) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final SensorProfile profile = profileStore.findProfile(id);
        final EditText editText = new EditText(activity);
        // The field starts with the current name so the user can edit it instead of retyping it.
        editText.setText(profile.name);
        editText.setSingleLine();
        Log.w(C_TAG, "show alert edit name");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.sensor_profile_action_edit);
        alertDialog.setMessage(getString(R.string.sensor_profile_action_edit_message));
        alertDialog.setView(editText);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) ->
                renameProfile(editText, id, activity, profile, dialog, which));
        alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    public void renameProfile(EditText editText, int id, FragmentActivity activity, SensorProfile profile, DialogInterface dialog, int which2) {
        String newName = editText.getText().toString();
        // A name the store rejects for this profile id only gets a toast; the profile keeps its
        // old name.
        if (profileStore.nameExists(newName, id)) {
            Toast.makeText(activity, R.string.sensor_profile_invalid_name, Toast.LENGTH_LONG).show();
            return;
        }
        // An unchanged name skips the save and the list refresh.
        if (!newName.equals(profile.name)) {
            profile.name = newName;
            MyWorkoutsApp.instance.saveSensorProfiles();
            adapter.notifyDataSetChanged();
        }
    }

    public final void showDeleteDialog(final int id) {
        // The profile is looked up before the activity check; its name fills the confirmation
        // message.
        final SensorProfile profile = profileStore.findProfile(id);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Log.w(C_TAG, "show alert del profile");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.sensor_profile_action_delete);
        String msg = getString(R.string.sensor_profile_action_confirm_delete, profile.name);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which2) -> deleteProfile(profile, dialog, which2));
        alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which2) -> dialog.cancel());
        alertDialog.show();
    }

    /**
     * Removes profile from the shared list. If the current settings use it, they are first reset
     * from profile 1 and saved, so the stored settings do not keep the removed id. A background
     * job then gets the removed id as "deleteSensorProfileId"; after that the list is saved and
     * the adapter refreshed.
     */
    public void deleteProfile(SensorProfile profile, DialogInterface dialog, int which) {
        int id = profile.id;
        // Profile 1 is the fallback used just below, so deleting it is refused; onListItemClick
        // never offers delete for it.
        if (id == 1) {
            throw new IllegalArgumentException("default profile not deletable");
        }
        WorkoutPrefs settings = MyWorkoutsApp.instance.createSettings();
        if (settings.sensorProfileId == profile.id) {
            SensorProfile defaultProfile = profileStore.findProfile(1);
            settings.copyFrom(defaultProfile);
            settings.saveToPrefs();
        }
        profiles.remove(profile);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The job is queued only while the fragment has an activity to use as its Context;
            // JobIntentService then runs it off the main thread.
            Intent intent = new Intent(activity, UpdateQuasaLixIntentService.class);
            intent.putExtra("deleteSensorProfileId", id);
            JobIntentService.enqueueWork(activity, UpdateQuasaLixIntentService.class, 21046, intent);
        }
        MyWorkoutsApp.instance.saveSensorProfiles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows each profile's name in a row of the given layout and reports profile ids as row ids.
     */
    public static class SensorProfileAdapter extends ArrayAdapter<SensorProfile> {
        public final int layoutResId;
        public final LayoutInflater inflater;

        public SensorProfileAdapter(Context context, int resourceId,
                                    List<SensorProfile> data) {
            super(context, resourceId, data);
            layoutResId = resourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Row ids are profile ids. onListItemClick and the dialogs rely on this to find the profile.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * With profiles 1 and 4 in the list, position 1 gives id 4.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // The layout must contain android.R.id.text1, where the profile name is placed; a new
            // row view is inflated on every call.
            View view = inflater.inflate(layoutResId, parent, false);
            SensorProfile profile = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(profile.name);
            return view;
        }
    }

    /**
     * Implemented by a host activity that handles row clicks itself; position is the list row and
     * id the profile id.
     */
    public interface SensorProfileActionListener {
        void onProfileAction(ListView list, int position, long id);
    }
}
