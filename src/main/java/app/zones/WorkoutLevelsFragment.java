/*
 * Shows the heart-rate levels from the app's WorkoutLevels as a list and, in edit mode, lets the
 * user change the overall HR min and max. Text typed into the two inputs is checked by
 * validateInput. When valid, saveZones writes it into zoneSettings, recalculates, refills the
 * levels list the adapter shows and saves in the background through saveSettings. The watchers act
 * only while ignoreTextChanges is true, and updateInputs clears that flag around its own setText
 * calls. Setup mode implies edit mode, shows an estimate button and stops list clicks from opening
 * the level editor.
 */
package app.zones;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.BioCalculator;
import app.data.HrZone;
import app.data.WorkoutLevels;
import app.device.EmptyTextWatcher;
import app.workout.support.ZoneResourceIds;

import com.goebl.droidlib.view.CircledTextView;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.levels.WorkoutLevelEditActivity;

import i.v.v;

import org.myworkouts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists all configured HR zones and provides configuration means.
 */
public class WorkoutLevelsFragment extends Fragment {

    /**
     * Both inputs are assigned only in onViewCreated when editMode is set, so the methods that
     * read them are only reached from edit-mode paths.
     */
    public EditText hrMinInput; // min HR for lowest zone, max HR for highest zone
    public EditText hrMaxInput;
    public WorkoutLevels zoneSettings;
    public List<HrZone> levels;
    public LevelAdapter adapter;
    public OnLevelClickListener listener;
    /**
     * While this is true the text watchers act on edits; onResume sets it, onPause clears it, and
     * updateInputs clears it for a moment.
     */
    public volatile boolean ignoreTextChanges = false;
    public boolean editMode, setupMode;

    /**
     * hrMinEdited picks which range is checked: HR min must be 30 to 110 and HR max 80 to 240, and
     * the other field gets no range check here. Then max must be at least 20 above min; min 100
     * with max 115 leaves a gap of 15 and fails. The error goes on the given input, and its
     * message depends on which field was edited.
     */
    public static boolean validateInput(WorkoutLevelsFragment frag, boolean hrMinEdited, EditText input) {
        int max = v.parseInt(frag.hrMaxInput.getText().toString(), -1);
        int min = v.parseInt(frag.hrMinInput.getText().toString(), -1);

        if (hrMinEdited) {
            if (min < 30 || min > 110) {
                input.setError(frag.getResources().getString(R.string.validation_invalid_number));
                return false;
            }
        } else {
            if (max < 80 || max > 240) {
                input.setError(frag.getResources().getString(R.string.validation_invalid_number));
                return false;
            }
        }

        if (max < min) {
            input.setError(frag.getResources().getString(hrMinEdited ? R.string.validation_number_too_big : R.string.validation_number_too_small));
            return false;
        }
        if (max - min < 20) {
            input.setError(frag.getResources().getString(hrMinEdited ? R.string.validation_number_too_big : R.string.validation_number_too_small));
            return false;
        }

        // no error
        input.setError(null);
        return true;
    }

    /**
     * Only called after validateInput passes for the field that changed; both fields are read
     * again here.
     */
    public static void saveZones(WorkoutLevelsFragment frag) {
        int hrMin = v.parseInt(frag.hrMinInput.getText().toString(), 0);
        int hrMax = v.parseInt(frag.hrMaxInput.getText().toString(), 0);

        // write values through to workout levels config item
        frag.zoneSettings.hrMin = hrMin;
        frag.zoneSettings.hrMax = hrMax;
        // Recalculation runs before refreshList, so the list copies zoneSettings.levels after the
        // new bounds are applied.
        frag.zoneSettings.recalculate();

        // update list display
        frag.refreshList();
        // persist changes in background
        frag.saveSettings();
    }

    /**
     * Request code that ties the level edit activity's result to onActivityResult.
     */
    private static final int REQ_CODE_EDIT = 29121;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_EDIT == requestCode && Activity.RESULT_OK == resultCode) {
            // A successful edit only redraws the list from the existing levels copy and hides the
            // soft keyboard.
            adapter.notifyDataSetChanged();
            Activity act = getActivity();
            if (act != null) act.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity becomes the click listener only if it implements OnLevelClickListener;
        // otherwise listener stays null and clicks are not forwarded.
        if (context instanceof OnLevelClickListener) listener = (OnLevelClickListener) context;
    }

    // called when the "estimate HR max" action or button is used
    public final void showHrMaxEstimateDialog() {
        FragmentActivity act = getActivity();
        if (act == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.alert_title_warning);
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage(R.string.estimate_hr_max_warning);
        // The estimate is applied only if the user confirms the warning with OK.
        builder.setPositiveButton(android.R.string.ok, this::applyEstimatedHrMax);
        builder.show();
    }

    /**
     * Derives HR max from age and sex through BioCalculator, adjusts HR min to fit, then shows,
     * lists and saves the new values.
     */
    public void applyEstimatedHrMax(DialogInterface dialog, int which) {
        if (null == getActivity()) return;
        BioCalculator bioCalc = BioCalculator.fromSession(
                MyWorkoutsApp.instance.createSettings(), zoneSettings);

        int menHrMax = 223;
        int womenHrMax = 226;
        double menDec = 0.9;
        double womenDec = 1;

        int minMenHrMax = 110; // after certain age, a constant HR max is assumed
        double ageLimit = 110d;
        double minAge = 6d; // if younger, same as 6

        // Age is clamped to 6..110 years. A man gets 223 - 0.9 x age and a woman 226 - age,
        // rounded. A 40-year-old man gets 223 - 36 = 187, and a 30-year-old woman gets 196.
        double lastYear = bioCalc.ageYears > ageLimit ? ageLimit : bioCalc.ageYears < minAge ? minAge : bioCalc.ageYears;

        // assume max HR corresponding to age is a valid estimation for the HRmax of all workout levels
        int hrMaxEstimate = (int) Math.round(bioCalc.male
                ? menHrMax - lastYear * menDec
                : womenHrMax - lastYear * womenDec);

        // enforce minimal limit
        if (hrMaxEstimate < minMenHrMax) hrMaxEstimate = minMenHrMax;

        // keep HR min at least 20 bpm below HR max
        int hrMinEstimate = zoneSettings.hrMin;

        // HR min keeps its current value unless it lies within 20 of the estimate; max 115 with
        // min 100 lowers min to 95. A min above 110 is then capped at 110, for example max 187
        // with min 115 gives min 110.
        if (hrMaxEstimate - hrMinEstimate < 20)
            hrMinEstimate = hrMaxEstimate - 20;

        // enforce upper limit
        if (hrMinEstimate > minMenHrMax) hrMinEstimate = minMenHrMax;

        // apply estimates
        zoneSettings.hrMin = hrMinEstimate;
        zoneSettings.hrMax = hrMaxEstimate;
        zoneSettings.recalculate();
        // updateInputs mutes the watchers while it fills the fields, so this does not loop back
        // into saveZones.
        updateInputs();
        // update list display
        refreshList();
        saveSettings();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        editMode = args != null ? args.getBoolean("ARG_EDIT_MODE", false) : false;

        // ARG_SETUP overrides ARG_EDIT_MODE, because setup always turns edit mode on as well.
        if (args != null && args.getBoolean("ARG_SETUP", false)) {
            editMode = true;
            setupMode = true;
        }
        // Menu items exist only in edit mode.
        setHasOptionsMenu(editMode);

        zoneSettings = MyWorkoutsApp.instance.getWorkoutLevels();
        // This is the list the adapter displays; it holds a copy of the zone entries and
        // refreshList refills it.
        levels = new ArrayList<>(6);
        Collections.addAll(levels, zoneSettings.levels);
    }

    public final void saveSettings() {
        // Resetting lastSync to 0 and stamping lastUpdate marks the levels as changed; the write
        // itself runs as a task on the app's executor.
        zoneSettings.lastSync = 0L;
        zoneSettings.lastUpdate = System.currentTimeMillis();
        MyWorkoutsApp app = MyWorkoutsApp.instance;
        app.executor.execute(app.saveWorkoutLevelsTask);
    }

    @SuppressLint("SetTextI18n")
    public final void updateInputs() {
        // The flag is saved and cleared so the watchers skip the two setText calls below, then
        // restored; without this, filling the fields would re-run validation and saving.
        boolean ignore = ignoreTextChanges;
        ignoreTextChanges = false;
        hrMinInput.setText(Integer.toString(zoneSettings.hrMin));
        hrMaxInput.setText(Integer.toString(zoneSettings.hrMax));
        // clear errors also
        hrMinInput.setError(null);
        hrMaxInput.setError(null);
        ignoreTextChanges = ignore;
    }

    public final void refreshList() {
        // Cleared and refilled in place because the adapter holds this same list object.
        levels.clear();
        Collections.addAll(levels, zoneSettings.levels);
        if (null != adapter)
            adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        if (editMode) {
            // The help entry appears only when its HTML page exists.
            if (InfoActivity.htmlExists(requireContext(), "help/wo-levels-list"))
                inflater.inflate(R.menu.help, menu);
            inflater.inflate(R.menu.wo_levels_edit_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wo_level_list, container, false);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.estimate_hr_max: {
                showHrMaxEstimateDialog();
                return true;
            }
            // Rebuilds the levels from resource defaults, saves them, then refreshes the inputs
            // and list. This item is inflated only in edit mode, so the inputs are assigned.
            case R.id.reset_zones: {
                if (getActivity() == null) return true;
                // reload default levels from resources and initialize levels
                String[] nameDefaults = getResources().getStringArray(R.array.workoutLevels);
                String[] descDefaults = getResources().getStringArray(R.array.workoutLevelsDesc);
                WorkoutLevels.initLevels(zoneSettings, nameDefaults, descDefaults);
                saveSettings();
                // update activity inputs and list display
                updateInputs();
                refreshList();
                return true;
            }
            case R.id.action_help: {
                startActivity(InfoActivity.newIntent(getActivity(), "help/wo-levels-list"));
                return true;
            }
            default:
                break;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // disable text watching if app is put to background
        ignoreTextChanges = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // re-enable text watching
        ignoreTextChanges = true;

        // hide soft keyboard
        Activity act = getActivity();
        if (act != null) act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // set adapter as content for list
        adapter = new LevelAdapter(requireContext(), R.layout.wo_level_list_item, levels);
        // The layout's list is found by the platform list id.
        ListView list = view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);

        // show and initialize the edit inputs only in edit mode
        if (editMode) {
            // show the inputs to configure zones
            view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            // initialize the inputs
            hrMinInput = view.findViewById(R.id.input_hr_min);
            hrMaxInput = view.findViewById(R.id.input_hr_max);
            // fill values
            updateInputs();
            // update list whenever an input was changed and the new value is valid
            hrMinInput.addTextChangedListener(new EmptyTextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // Edits are validated and saved only while ignoreTextChanges is true, and each
                    // valid change saves immediately.
                    if (ignoreTextChanges) {
                        String changedMessage = "onTextChanged hrMin " + cs;
                        if (validateInput(WorkoutLevelsFragment.this, true, hrMinInput))
                            saveZones(WorkoutLevelsFragment.this);
                    }
                    else {
                        String mutedMessage = "onTextChanged hrMin muted " + cs;
                    }
                }
            });
            hrMaxInput.addTextChangedListener(new EmptyTextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    if (ignoreTextChanges) {
                        String changedMessage = "onTextChanged hrMax " + cs;
                        if (validateInput(WorkoutLevelsFragment.this, false, hrMaxInput))
                            saveZones(WorkoutLevelsFragment.this);
                    }
                    else {
                        String mutedMessage = "onTextChanged hrMax muted " + cs;
                    }
                }
            });

            if (setupMode) {
                Button btn = view.findViewById(R.id.btn_estimate_hr_max);
                btn.setVisibility(View.VISIBLE);
                // The estimate button appears only in setup mode; plain edit mode offers the menu
                // item instead.
                btn.setOnClickListener(v -> showHrMaxEstimateDialog());
            }
        }
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // this is an edit control element and launches details activity in edit mode
            if (editMode && !setupMode) {
                // In edit mode outside setup, a click opens the level editor with the zone index
                // as id, taken from getItemId.
                Intent i = new Intent(requireContext(), WorkoutLevelEditActivity.class);
                i.putExtra("id", (int) id);
                startActivityForResult(i, REQ_CODE_EDIT);
            }
            // The listener hears about every click, whatever the mode.
            if (listener != null)
                listener.onLevelClick((ListView) parent, position, id);
        }
    };

    public interface OnLevelClickListener {
        void onLevelClick(ListView l, int position, long id);
    }

    /**
     * Adapter Connects UI HR Zone List with backend List.
     */
    public static class LevelAdapter extends ArrayAdapter<HrZone> {

        public final LayoutInflater inflater;

        public LevelAdapter(@NonNull Context context, int resource, List<HrZone> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the zone's index field, not its list position, and hasStableIds reports
            // them as stable.
            return getItem(position).index;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, @Nullable View recycled, @NonNull ViewGroup parent) {
            // A new row is inflated on each call, and the recycled view is not reused.
            View layout = inflater.inflate(R.layout.wo_level_list_item, parent, false);

            HrZone z = getItem(position);
            CircledTextView circle = layout.findViewById(R.id.wo_level);
            circle.setText(z.abbr);
            int index = z.index;
            // color and set circle background according to zone color
            int textColorId, circleColorId;
            // Indexes above 100 mark a summary entry with fixed colors. Other indexes go straight
            // into the zone color arrays, so they must lie within those arrays.
            if (index > 100) {
                // this is a summary of all zones
                textColorId = R.color.level_all_text;
                circleColorId = R.color.level_all;
            }
            else {
                // this is a zone entry
                textColorId = ZoneResourceIds.zoneColorAltIds[index];
                circleColorId = ZoneResourceIds.zoneColorIds[index];
            }

            circle.setBorderColor(getContext().getResources().getColor(circleColorId));
            circle.setTextColor(getContext().getResources().getColor(textColorId));
            TextView tvHrRangeAbs = layout.findViewById(R.id.hr_range_abs);
            TextView tvHrRangeRel = layout.findViewById(R.id.hr_range_rel);
            // Whichever range the zone is defined by, absolute bpm or percent, is shown in bold.
            if (z.absolute) tvHrRangeAbs.setTypeface(null, Typeface.BOLD);
            else tvHrRangeRel.setTypeface(null, Typeface.BOLD);
            tvHrRangeAbs.setText(z.hrFrom +" - "+ z.hrTil);
            tvHrRangeRel.setText(z.hrFromPct +"% - "+ z.hrTilPct +"%");
            ((TextView) layout.findViewById(R.id.name)).setText(z.name);
            return layout;
        }

    }// adapter class

}
