/*
 * Shows the main settings menu as a list built from menuItems, where each entry is a drawable
 * followed by its title string, and reports clicks to a host that implements
 * SettingSelectionListener. The entry indices in hiddenItems go in with the table when the adapter
 * is built. A click's row position is turned into the listener's index through that same set and
 * the entry count. A host that implements TitledView gets the settings title on attach.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.workout.support.TitledView;

import com.goebl.myworkouts.about.InfoActivity;

import androidx.fragment.app.ListFragment;
import i.v.v;

import java.util.HashSet;
import java.util.Set;

import org.myworkouts.R;

public class SettingsListFragment extends ListFragment {

    public Set<Integer> hiddenItems;

    public SettingSelectionListener listener;

    /**
     * Flat pairs: entry k has its drawable at slot 2k and its title at 2k+1, so length / 2 gives
     * the 16 entries, numbered 0 to 15.
     */
    public final static int[] menuItems = {
            R.drawable.ic_info,
            R.string.start_settings_help,

            R.drawable.ic_flag,
            R.string.start_goals_settings,

            R.drawable.ic_bell_sound_24dp,
            R.string.activity_title_audio_feedback_settings,

            R.drawable.ic_baseline_chat_bubble_24px,
            R.string.activity_title_voice_feedback_settings,

            R.drawable.ic_face,
            R.string.start_bio_settings,

            R.drawable.ic_heartbeat,
            R.string.start_wo_levels,

            R.drawable.ic_tab_run,
            R.string.start_wo_types,

            R.drawable.ic_gps,
            R.string.start_geo_settings,

            R.drawable.ic_icon_map,
            R.string.start_map_settings,

            R.drawable.ic_tab_bluetooth,
            R.string.start_ble_settings,

            R.drawable.ic_zalreto,
            R.string.start_ant_settings,

            R.drawable.ic_profile,
            R.string.start_sensor_profiles_settings,

            R.drawable.ic_ruler,
            R.string.start_unit_settings,

            R.drawable.ic_sync,
            R.string.start_sync,

            R.drawable.ic_location,
            R.string.start_sar,

            R.drawable.ic_play_arrow_24dp_light,
            R.string.start_setup_wizard,

    };

    public SettingsListFragment() {
        // Required empty public constructor
    }

    /**
     * Everything shown is rebuilt in onCreate, so nothing is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hiddenItems holds entry indices, not array slots. Entry 0, help, is hidden when the help
        // page is missing; entries 2, 3, 11, 13 and 14 (audio, voice, sensor profiles, sync and
        // the start_sar entry) are hidden in every case.
        hiddenItems = new HashSet<>();
        if (!InfoActivity.htmlExists(getContext(), "help/settings")) {
            hiddenItems.add(0);
        }
        hiddenItems.add(2);
        hiddenItems.add(3);
        hiddenItems.add(14);
        hiddenItems.add(13);
        hiddenItems.add(11);


        // Keys and view ids pair up by position: the drawable goes to R.id.icon and the title to
        // R.id.title.
        String arrayKeys[] = {"draw/icon", "title"};
        int viewIds[] = {R.id.icon, R.id.title};
        int drawIdx = menuItems[0];
        ListAdapter listAdapter = v.listAdapter(getContext(),
                menuItems, hiddenItems,
                R.layout.pref_main_list_item,
                arrayKeys, viewIds);
        setListAdapter(listAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView();
        ListView list = getListView(); // getListView inits the list
        list.setDividerHeight(2);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SettingSelectionListener) {
            listener = (SettingSelectionListener) context;
        }
        // Only the title is set here; the host's own title handling decides what is shown.
        if (context instanceof TitledView) {
            ((TitledView) context).setTitle(R.string.appbar_title_settings);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a click arriving after detach does not reach the old host;
        // onListItemClick checks for null.
        super.onDetach();
        // The list lives on under the screens it opens (back stack), so the host reference is
        // dropped only when the fragment leaves its activity.
        listener = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // menuItems.length / 2 is 16, the entry count, passed along with the hidden set and the
        // row position.
        final int idx = v.entryIndex(hiddenItems, position, menuItems.length / 2);
        if(listener != null) {
            listener.onSettingSelected(idx, true);
        }
    }

    public interface SettingSelectionListener {
        /**
         * which is an entry index into menuItems, counted in pairs; clicks in this list always
         * pass byUser as true.
         */
        void onSettingSelected(int which, boolean byUser);
    }
}
