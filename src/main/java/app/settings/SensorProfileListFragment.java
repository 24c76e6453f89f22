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

import i.b.k.k_2;
import i.h.d.e;
import i.m.d.d;
import i.m.d.l0;
import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

/**
 * profiles is the store's own list, not a copy. Adds and removes here change the store directly,
 * and saveSensorProfiles then persists them.
 */
public class SensorProfileListFragment extends l0 {

    private static final String C_TAG = "app-SPLF";

    // the fragment initialization parameters
    private static final String ARG_EDIT_MODE = "ARG_EDIT_MODE";

    public boolean editMode;

    public List<SensorProfile> profiles;
    public SensorProfiles profileStore;
    public SensorProfileAdapter adapter;

    public SensorProfileActionListener actionListener;

    public SensorProfileListFragment() {
        // Required empty public constructor
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);
        Bundle args = g_2;
        // Missing arguments mean non-edit mode. editMode also decides whether the help menu entry
        // is offered.
        editMode = (args != null) && args.getBoolean(ARG_EDIT_MODE, false);
        M0(editMode);

        profileStore = MyWorkoutsApp.instance.getSensorProfiles();
        // The adapter is built on this same list in y0. List changes therefore show after
        // notifyDataSetChanged without rebuilding the adapter.
        profiles = profileStore.profiles;
    }

    @Override
    public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.sensor_profile_list, container, false);
        return rootView;
    }

    @Override
    public void y0(View view, Bundle savedInstanceState) {
        W0();
        adapter = new SensorProfileAdapter(A(), android.R.layout.simple_list_item_1, profiles);
        ListView lvProfiles = view.findViewById(android.R.id.list);
        lvProfiles.setAdapter(adapter);
    }

    @Override
    public void Y(Context context) {
        super.Y(context);
        // A host implementing the listener takes over row clicks. Otherwise this fragment shows
        // its own action dialog.
        if (context instanceof SensorProfileActionListener) {
            actionListener = (SensorProfileActionListener) context;
        }
    }

    @Override
    public void e0(Menu menu, MenuInflater inflater) {
        if (editMode && InfoActivity.htmlExists(A(), "help/sensor-profiles")) {
            inflater.inflate(R.menu.help, menu);
        }
    }

    @Override
    public boolean o0(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_help) {
            Intent intent = InfoActivity.newIntent(x(), "help/sensor-profiles");
            U0(intent);
            return true;
        }
        return false;
    }


    @Override
    public void X0(ListView l, View view, int position, long id) {
        d activity = x();
        if (activity == null) {
            return;
        }

        if (actionListener != null) {
            actionListener.onProfileAction((ListView) view.getParent(), position, id);
        } else {
            List<String> sopts = new ArrayList<>();
            sopts.add(M(R.string.sensor_profile_action_copy));
            // Option order must stay copy, edit, delete, because the dialog switches on the index.
            // Profile 1 only gets copy, so it can never reach the edit or delete cases.
            if (id > 1) { // profile 1 is not deletable, not editable
                sopts.add(M(R.string.sensor_profile_action_edit));
                sopts.add(M(R.string.sensor_profile_action_delete));
            }
            String[] opts = sopts.toArray(new String[0]);
            Log.w(C_TAG, "show alert sel action");
            k_2.a alertDialog = new k_2.a(activity);
            alertDialog.p(R.string.alert_title_sensor_profile_action);
            alertDialog.d(opts, (dialog, which) -> {
                v.u1(dialog, x());
                switch (which) {
                    case 0:
                        // The adapter has stable ids equal to profile ids. id is therefore the
                        // profile id, not the row position.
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
            alertDialog.a_4.o = true;
            k_2 alert = alertDialog.a();
            alert.show();
        }
    }

    public final void showCopyDialog(final int id) {
        d activity = x();
        if (activity == null) {
            return;
        }
        final SensorProfile profile = profileStore.findProfile(id);
        final EditText editText = new EditText(activity);
        editText.setText("");
        editText.setSingleLine();
        Log.w(C_TAG, "show alert cp profile");
        k_2.a alertDialog = new k_2.a(activity);
        alertDialog.p(R.string.sensor_profile_action_copy);
        alertDialog.f(M(R.string.sensor_profile_action_copy_message));
        alertDialog.r(editText);
        alertDialog.l(android.R.string.ok, (dialog, which) ->
                copyProfile(editText, profile, dialog, which));
        alertDialog.h(android.R.string.cancel, (dialog, which) -> dialog.cancel());
        alertDialog.s();
    }

    public void copyProfile(EditText editText, SensorProfile profile, DialogInterface dialog, int id) {
        String name = editText.getText().toString();
        // A name already used by any profile is rejected, and nothing is added.
        if (profileStore.nameExists(name)) {
            Toast.makeText(x(), R.string.sensor_profile_invalid_name, Toast.LENGTH_LONG).show();
            return;
        }
        // With a single profile, the current workout settings are first written into it. The copy
        // then reflects the live settings.
        if (profiles.size() <= 1) { // only one profile in the list
            MyWorkoutsApp.instance.createSettings().copyTo(profile);
        }
        SensorProfile newProfile = profile.copy();
        // The new id is one past the highest existing id. Ids 1, 2 and 5 give 6. An id freed below
        // the maximum is not reused.
        int newId = 1;
        for (SensorProfile sp : profileStore.profiles) {
            newId = Math.max(newId, sp.id);
        }
        newProfile.id = newId + 1;
        newProfile.name = name;
        profiles.add(newProfile);
        MyWorkoutsApp.instance.saveSensorProfiles();
        adapter.notifyDataSetChanged();
    }

    public final void showEditDialog(final int id) {
        d activity = x();
        if (activity == null) {
            return;
        }
        final SensorProfile profile = profileStore.findProfile(id);
        final EditText editText = new EditText(activity);
        editText.setText(profile.name);
        editText.setSingleLine();
        Log.w(C_TAG, "show alert edit name");
        k_2.a alertDialog = new k_2.a(activity);
        alertDialog.p(R.string.sensor_profile_action_edit);
        alertDialog.f(M(R.string.sensor_profile_action_edit_message));
        alertDialog.r(editText);
        alertDialog.l(android.R.string.ok, (dialog, which) ->
                renameProfile(editText, id, activity, profile, dialog, which));
        alertDialog.h(android.R.string.cancel, (dialog, which) -> dialog.cancel());
        alertDialog.s();
    }

    public void renameProfile(EditText editText, int id, d activity, SensorProfile profile, DialogInterface dialog, int which2) {
        String newName = editText.getText().toString();
        // The profile's own id is passed with the new name, so keeping the current name does not
        // count as a clash here.
        if (profileStore.nameExists(newName, id)) {
            Toast.makeText(activity, R.string.sensor_profile_invalid_name, Toast.LENGTH_LONG).show();
            return;
        }
        // Saving and refreshing happen only when the name actually changed.
        if (!newName.equals(profile.name)) {
            profile.name = newName;
            MyWorkoutsApp.instance.saveSensorProfiles();
            adapter.notifyDataSetChanged();
        }
    }

    public final void showDeleteDialog(final int id) {
        final SensorProfile profile = profileStore.findProfile(id);
        d activity = x();
        if (activity == null) {
            return;
        }
        Log.w(C_TAG, "show alert del profile");
        k_2.a alertDialog = new k_2.a(activity);
        alertDialog.p(R.string.sensor_profile_action_delete);
        String msg = N(R.string.sensor_profile_action_confirm_delete, profile.name);
        alertDialog.f(msg);
        alertDialog.l(android.R.string.ok, (dialog, which2) -> deleteProfile(profile, dialog, which2));
        alertDialog.h(android.R.string.cancel, (dialog, which2) -> dialog.cancel());
        alertDialog.s();
    }

    public void deleteProfile(SensorProfile profile, DialogInterface dialog, int which) {
        int id = profile.id;
        // Profile 1 is the default that active settings fall back to below, so it must never be
        // removed. The click dialog does not offer delete for it.
        if (id == 1) {
            throw new IllegalArgumentException("default profile not deletable");
        }
        WorkoutPrefs settings = MyWorkoutsApp.instance.createSettings();
        // If the active settings use the profile being deleted, they switch to the default profile
        // and are persisted before removal. They then never point at a missing id.
        if (settings.sensorProfileId == profile.id) {
            SensorProfile defaultProfile = profileStore.findProfile(1);
            settings.loadFrom(defaultProfile);
            settings.saveToPrefs();
        }
        profiles.remove(profile);
        d activity = x();
        if (activity != null) {
            // Workout types that reference the deleted id are handled by this service. It is only
            // started while an activity is attached, but the removal is saved regardless.
            Intent intent = new Intent(activity, UpdateQuasaLixIntentService.class);
            intent.putExtra("deleteSensorProfileId", id);
            e.a(activity, UpdateQuasaLixIntentService.class, 21046, intent);
        }
        MyWorkoutsApp.instance.saveSensorProfiles();
        adapter.notifyDataSetChanged();
    }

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
         * Row ids are profile ids. X0 and the dialogs rely on this to find the profile.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(layoutResId, parent, false);
            SensorProfile profile = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(profile.name);
            return view;
        }
    }

    /**
     * Lets the hosting context replace the built-in copy, edit and delete dialogs. id is the
     * profile id.
     */
    public interface SensorProfileActionListener {
        void onProfileAction(ListView list, int position, long id);
    }
}
