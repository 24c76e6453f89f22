/*
 * Drives one workout form in four modes: starting a recording, saving a stopped recording, editing
 * a stored workout and creating a new one. onCreate reads the mode from the arguments and then
 * loads, builds or rebuilds the Workout and the heart-rate range fields (hrMinFreq, hrMaxFreq,
 * useIndividualHr). onViewCreated hides the views that the mode does not use, binds views and
 * listeners, and fills the form through loadWorkout, but only on a fresh creation. After a state
 * restore, onViewStateRestored first decodes the workout JSON and range saved by
 * onSaveInstanceState and then calls loadWorkout. Form edits flow back into the shared fields
 * through saveFields and the read methods, saveSettings writes the range, level and type to
 * preferences, and picker results arrive through onActivityResult.
 */
package app.base;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.data.HrZone;
import app.data.ColorPreset;
import app.data.NumberUtils;
import app.data.SensorProfile;
import app.data.SensorProfiles;
import app.data.Workout;
import app.data.WorkoutData;
import app.data.WorkoutInit;
import app.data.WorkoutJson;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.data.ZoneBounds;
import app.datepicker.ValueFormatter;
import app.device.ObjectIds;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.settings.SharedPrefChange;
import app.ui.base.NumberSelectListener;
import unnamed.ActivityLaunchListener;
import unnamed.EditTextFocusListener;
import unnamed.WorkoutClickListener;
import unnamed.WorkoutStartListener;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.myworkouts.R;

/**
 * Implements the formatter's refresh callback with an empty onRefresh, so the formatter is only
 * used for text such as the duration.
 */
public final class EditWorkoutFragment extends Fragment implements ValueFormatter.RefreshListener {
    // Views hidden in each mode
    public static final int[] EDIT_HIDDEN_IDS = {R.id.div_sensor_profile};
    public static final int[] NEW_HIDDEN_IDS = {R.id.div_sensor_profile, R.id.div_custom_hr_range};
    public static final int[] START_HIDDEN_IDS = {R.id.div_exec_date, R.id.div_exec_time,
            R.id.div_duration, R.id.div_hr_avg, R.id.div_cancel_ok_buttons};
    public static final int[] STOP_HIDDEN_IDS = {R.id.div_sensor_profile, R.id.div_exec_date,
            R.id.div_exec_time, R.id.div_duration};
    public TextView typeView;
    public TextView sensorProfileView;
    public TextView levelView;
    public TextView execDateView;
    public TextView execTimeView;
    public EditText noteEdit;
    public TextView durationView;
    public EditText hrAvgEdit;
    public EditText hrMinEdit;
    public EditText hrMaxEdit;
    public CheckedTextView hrmUseIndividualView;
    public View individualMinDivider;
    public View individualMaxDivider;
    /**
     * Null until onCreate or onViewStateRestored sets it; onResume shows a toast if it is still
     * null.
     */
    public Workout workout;
    public SensorProfiles sensorProfiles;
    public boolean stickySensorProfile;
    /**
     * Taken from the global WorkoutLevels in onCreate and copied unchanged into every WorkoutInit
     * by applyHrRange.
     */
    public int minHrLimit;
    public int maxHrLimit;
    public WorkoutPrefs settings;
    /**
     * The two ends of the individual range may be stored in either order; saveSettings,
     * applyHrRange and onSaveInstanceState sort them with min and max before use.
     */
    public int hrMinFreq;
    public int hrMaxFreq;
    public boolean useIndividualHr;
    public Mode mode;
    public EditWorkoutCallback callback;
    public ValueFormatter hrFormatter;
    public Context context;
    /**
     * Compared against the requested id in changeSensorProfile, which saves and switches profiles
     * only when the two differ.
     */
    public int currentSensorProfileId = 1;
    /**
     * The index picks the field in WorkoutValueSetter: 0 sets the average, 1 the maximum and 2 the
     * minimum, so the min and max setters pass 2 and 1.
     */
    public final NumberSelectListener hrAvgSetter = new WorkoutValueSetter(0, this);
    public final NumberSelectListener hrMinSetter = new WorkoutValueSetter(2, this);
    public final NumberSelectListener hrMaxSetter = new WorkoutValueSetter(1, this);

    /**
     * Static entry points that let listener objects trigger the fragment's text-to-field reads.
     */
    public static final void updateHrAvg(EditWorkoutFragment fragment) {
        fragment.readHrAvg();
    }

    public static final void updateHrMin(EditWorkoutFragment fragment) {
        fragment.readHrMin();
    }

    public static final void updateHrMax(EditWorkoutFragment fragment) {
        fragment.readHrMax();
    }

    // Accepts 30..240, or 0 when allowZero is set; shows the error on the field
    public static final boolean validateHrInput(EditWorkoutFragment fragment, EditText text, boolean allowZero) {
        // Text that cannot be parsed falls back to -1 and gets the invalid-number error. With
        // allowZero false, "0" falls through to the range check and shows "30..240", as does
        // "250".
        int value = v.parseInt(text.getText().toString(), -1);
        boolean valid = false;
        if (value < 0) {
            text.setError(fragment.getString(R.string.validation_invalid_number));
        } else {
            if (value == 0 && allowZero) {
                text.setError(null);
            } else {
                if (value < 30 || value > 240) {
                    text.setError("30..240");
                    // Returns false here, so the error set just above stays on the field.
                    return valid;
                }
                text.setError(null);
            }
            valid = true;
        }
        return valid;
    }

    /**
     * The mode is passed by enum name, and onCreate reads it back with Mode.valueOf.
     */
    public static final EditWorkoutFragment newInstance(Mode mode) {
        EditWorkoutFragment fragment = new EditWorkoutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WEDF_MODE", mode.name());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Context context = getContext();
        // -1 is Activity.RESULT_OK, so cancelled pickers and detached fragments change nothing.
        if (resultCode == -1 && intent != null && context != null) {
            Cursor cursor = null;
            switch (requestCode) {
                case 21121: {
                    Uri uri = (Uri) intent.getParcelableExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type");
                    ContentResolver contentResolver = context.getContentResolver();
                    ColorPreset woType;
                    try {
                        // Reads only the first row of the returned type URI and closes the cursor
                        // even if the query throws.
                        cursor = contentResolver.query(uri, WorkoutProvider.WoTypes.projection, null, null, null);
                        woType = cursor != null && cursor.moveToNext() ? v.workoutTypeFromRow(cursor) : null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    Workout workout = this.workout;
                    workout.type = woType.abbr;
                    typeView.setText(woType.abbr + " - " + woType.name);
                    // Picking a type clears the sticky flag, so in START_WO the sensor profile
                    // follows the new type's rank.
                    stickySensorProfile = false;
                    if (mode == Mode.START_WO && sensorProfiles != null) {
                        changeSensorProfile(woType.rank);
                    }
                    break;
                }
                case 21122: {
                    // The level is an index into WorkoutLevels.levels; updateLevelLabel indexes
                    // that array directly with it.
                    int level = intent.getIntExtra("id", 0);
                    Workout workout = this.workout;
                    workout.level = level;
                    updateLevelLabel();
                    break;
                }
                case 21123:
                    // The profile is marked sticky only when the id actually differed, so picking
                    // the current profile again leaves the flag unchanged.
                    if (changeSensorProfile(intent.getIntExtra("id", 0))) {
                        stickySensorProfile = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context.getClass().getName();
        // A host that does not implement the callback leaves callback null.
        if (context instanceof EditWorkoutCallback) {
            callback = (EditWorkoutCallback) context;
        }
        this.context = context;
        WorkoutPrefs settings = this.settings;
        // Android calls onAttach before onCreate, so settings is usually still null here on a
        // first attach and the formatter is then built in onCreate instead; either path builds it
        // only once.
        if (settings != null && hrFormatter == null) {
            hrFormatter = new ValueFormatter(context, settings, this);
        }
    }

    /**
     * Saves the current settings into the old profile, persists all profiles, loads the new
     * profile into settings and preferences, and announces the switch on the EventBus. When newId
     * equals the current id it returns false and saves nothing.
     */
    public final boolean changeSensorProfile(int newId) {
        int oldId = this.currentSensorProfileId;
        if (oldId == newId) {
            return false;
        }
        SensorProfile oldProfile = sensorProfiles.findProfile(oldId);
        settings.copyTo(oldProfile);
        MyWorkoutsApp.instance.saveSensorProfiles();
        SensorProfile newProfile = sensorProfiles.findProfile(newId);
        settings.copyFrom(newProfile);
        settings.saveToPrefs();
        this.currentSensorProfileId = newId;
        // Subscribers receive both ids, for example 1 and 3 when switching from profile 1 to
        // profile 3.
        EventBus.getDefault().post(new SharedPrefChange(oldId, newId));
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String s = "onCreate bundle=" + bundle;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            v.initMachineId();
            MyWorkoutsApp app = MyWorkoutsApp.instance;
            WorkoutLevels workoutLevels = app.getWorkoutLevels();
            minHrLimit = workoutLevels.hrMin;
            maxHrLimit = workoutLevels.hrMax;
            // A fresh settings object is created on every onCreate; the profile and range code
            // below reads its fields.
            WorkoutPrefs prefs = this.settings = MyWorkoutsApp.instance.createSettings();
            Context context = this.context;
            if (context != null && hrFormatter == null) {
                hrFormatter = new ValueFormatter(context, prefs, this);
            }
            Intent intent = activity.getIntent();
            Bundle extras = intent.getExtras();
            Bundle arguments = getArguments();
            String modeName;
            if (arguments != null) {
                modeName = arguments.getString("WEDF_MODE");
            } else {
                modeName = null;
            }
            // A fragment created without newInstance has no mode and fails fast here. Mode.valueOf
            // would also throw on an unknown name.
            if (modeName == null) {
                throw new IllegalStateException("mwo-WEDF-1");
            }
            this.mode = Mode.valueOf(modeName);
            // After a restore the workout comes from the saved state in onViewStateRestored, so the steps that load
            // or build it are skipped.
            if (bundle != null) {
                return;
            }
            new StringBuilder("onCreate mode=").append(this.mode.name()).append(" action=").append(intent.getAction())
                    .append(" extras=").append(extras).toString();
            Mode currentMode = this.mode;
            boolean customRange = false;
            // EDIT_WO loads the stored workout by the id in the extras URI, including its data
            // (the true argument).
            if (currentMode == Mode.EDIT_WO && extras != null) {
                Uri uri = (Uri) extras.getParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout");
                ContentResolver contentResolver = activity.getContentResolver();
                long id = WorkoutDao.idFromUri(uri);
                Workout loaded = new WorkoutDao(contentResolver).findById(id, true);
                this.workout = loaded;
                WorkoutData data = loaded != null ? loaded.data : null;
                if (data != null) {
                    if (data.heartRateSeries != null) {
                        int[] histogram = data.heartRateSeries.bounds;
                        // The individual range is derived from the heart-rate series bounds
                        // instead of the preferences.
                        hrMinFreq = ZoneBounds.getLowerBoundary(histogram);
                        hrMaxFreq = ZoneBounds.getUpperBoundary(histogram);
                        WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
                        HrZone workoutLevel = levels.levels[this.workout.level];
                        int hrFrom = workoutLevel.hrFrom;
                        int hrTil = workoutLevel.hrTil;
                        // The range counts as individual when either end differs from the workout
                        // level's zone. For example, a zone of 120..140 and derived bounds of
                        // 118..140 give true, while 120..140 gives false.
                        useIndividualHr = hrMinFreq != hrFrom || hrMaxFreq != hrTil ? true : customRange;
                    }
                }
            } else {
                if (currentMode == Mode.STOP_WO) {
                    // STOP_WO turns the finished recording into a workout under a fresh object id.
                    if ((this.workout = WorkoutJson.workoutFromRecording(ObjectIds.nextId())) == null) {
                        Log.e("mwo-WEDF", "STOP_WO workout=0");
                        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Error, "StopWo_NULL");
                        // When nothing was recorded, it logs the failure, reports it to analytics,
                        // lowers the rating helper's launch count by 5 and shows an alert that
                        // cannot be cancelled and whose OK button is handled by
                        // FinishClickListener.
                        AppRateHelper.incrementLaunchCount(activity, -5);
                        FragmentActivity alertActivity = getActivity();
                        if (alertActivity != null) {
                            Log.w("mwo-WEDF", "show alert rec stopped");
                            AlertDialog.Builder builder = new AlertDialog.Builder(alertActivity);
                            builder.setTitle(R.string.alert_title_attention);
                            builder.setMessage(R.string.alert_text_no_workout_recorded);
                            builder.setIcon(R.drawable.ic_warning);
                            builder.setCancelable(false);
                            builder.setPositiveButton(android.R.string.ok, new FinishClickListener(this));
                            Dialog dialog = builder.create();
                            dialog.show();
                        }
                        // A blank workout replaces the null so that the view code that follows has
                        // a workout to read.
                        this.workout = v.newWorkout();
                    }
                    // Recorded workouts take their individual range from the stored preferences.
                    loadHrSettings();
                } else if (currentMode == Mode.NEW_WO) {
                    this.workout = v.newWorkout();
                    WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
                    Workout newWorkout = this.workout;
                    // A new workout gets the zone upper limits as intervals, the report data, and
                    // the last used level and type from settings.
                    newWorkout.intervals = levels.getHrTilValues();
                    this.workout.extraData = MyWorkoutsApp.instance.buildReportData();
                    Workout defaults = this.workout;
                    WorkoutPrefs settings = this.settings;
                    defaults.level = settings.lastWoLevel;
                    String lastType = settings.lastWoType;
                    // "___" is used as the type when no last type has been stored.
                    defaults.type = lastType == null ? "___" : lastType;
                } else {
                    // Once STOP_WO and NEW_WO are handled, only START_WO may reach this point; any
                    // other mode throws.
                    if (currentMode != Mode.START_WO) {
                        throw new IllegalStateException("mwo-WEDF-2");
                    }
                    WorkoutPrefs settings = this.settings;
                    WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
                    int minHr = levels.hrMin;
                    if (!settings.hrmUseIndividual) {
                        int hrFrom = levels.levels[2].hrFrom;
                    }
                    int level = settings.lastWoLevel;
                    String type = settings.lastWoType;
                    int[] zoneLimits = levels.getHrTilValues();
                    // START_WO builds the workout directly with an empty note and the WORKOUT
                    // kind, then loads the range from the preferences.
                    Workout started = new Workout();
                    started.level = level;
                    started.intervals = zoneLimits;
                    started.type = type;
                    started.note = "";
                    started.kind = Workout.Kind.WORKOUT;
                    this.workout = started;
                    started.extraData = MyWorkoutsApp.instance.buildReportData();
                    loadHrSettings();
                }
            }
        }
    }

    public final void readHrAvg() {
        // Unparsable text gives -1 and leaves the rating unchanged; 0 clears it, and a positive
        // value is stored through NumberUtils.toShort.
        int value = v.parseInt(hrAvgEdit.getText().toString(), -1);
        if (value > 0) {
            Workout workout = this.workout;
            workout.rating = NumberUtils.toShort(value);
        } else if (value == 0) {
            Workout workout = this.workout;
            workout.rating = 0;
        }
    }

    public final void readHrMin() {
        int value = v.parseInt(hrMinEdit.getText().toString(), -1);
        // Only non-negative values are taken, so an invalid entry keeps the previous range end.
        if (value >= 0) {
            hrMinFreq = NumberUtils.toShort(value);
        }
    }

    public final void readHrMax() {
        int value = v.parseInt(hrMaxEdit.getText().toString(), -1);
        if (value >= 0) {
            hrMaxFreq = NumberUtils.toShort(value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        return inflater.inflate(R.layout.edit_wo_item, group, false);
    }

    /**
     * Copies the form back into the workout and range fields; onSaveInstanceState calls it first
     * so that unsaved edits survive.
     */
    public final void saveFields() {
        if (this.workout == null) {
            return;
        }
        String note = noteEdit.getText().toString();
        Workout workout = this.workout;
        workout.note = note;
        // The average field is bound only in the editing modes, so START_WO skips reading it.
        if (isEditingMode()) {
            readHrAvg();
        }
        useIndividualHr = hrmUseIndividualView.isChecked();
        readHrMin();
        readHrMax();
    }

    public final void showDuration() {
        String text = hrFormatter.formatDuration(workout.duration, true);
        durationView.setText(text);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void showExecDateTime() {
        long execTime = workout.execDate;
        // The same timestamp is formatted twice, with one flag set for the date view and another
        // for the time view.
        execDateView.setText(DateUtils.formatDateTime(getContext(), execTime, 131088));
        execTimeView.setText(DateUtils.formatDateTime(getContext(), execTime, 131073));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing callback here means callers that use it after the view is destroyed see null.
        callback = null;
    }

    /**
     * Fills the form from workout and the range fields and does nothing if workout is null.
     */
    public final void loadWorkout() {
        Workout workout = this.workout;
        if (workout == null) {
            return;
        }
        String type = workout.type;
        Cursor cursor = null;
        typeView.setText(type);
        // With sensorProfiles cleared, the check below takes its first branch, which copies the
        // profile id from settings and hides the profile row.
        sensorProfiles = null;
        View view = getView();
        if (view != null) {
            if (sensorProfiles == null) {
                currentSensorProfileId = settings.sensorProfileId;
                view.findViewById(R.id.div_sensor_profile).setVisibility(View.GONE);
            } else {
                boolean keepProfile = false;
                if (!stickySensorProfile) {
                    Context context = getContext();
                    if (context == null) {
                        keepProfile = true;
                    } else {
                        ContentResolver contentResolver = context.getContentResolver();
                        ColorPreset woType = null;
                        if (!v.isEmpty(type)) {
                            try {
                                cursor = contentResolver.query(WorkoutProvider.WoTypes.contentUri, WorkoutProvider.WoTypes.projection,
                                        "abbr=?", new String[]{type}, null);
                                if (cursor != null && cursor.moveToNext()) {
                                    woType = v.workoutTypeFromRow(cursor);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // The profile is kept only when the type was found and the switch to its
                        // rank actually happened; otherwise the id falls back to settings.
                        keepProfile = woType != null && changeSensorProfile(woType.rank);
                    }
                }
                if (!keepProfile) {
                    currentSensorProfileId = settings.sensorProfileId;
                }
            }
        }
        noteEdit.setText(this.workout.note);
        updateLevelLabel();
        // Date, time, duration and average exist only in the editing modes, while the range fields
        // below are filled in every mode.
        if (isEditingMode()) {
            showExecDateTime();
            showDuration();
            updateHrAvgField();
        }
        hrMinEdit.setText(String.valueOf(hrMinFreq));
        hrMaxEdit.setText(String.valueOf(hrMaxFreq));
        updateIndividualVisibility();
    }

    public final void updateHrAvgField() {
        hrAvgEdit.setText(String.valueOf(workout.rating));
    }

    /**
     * True for STOP_WO, EDIT_WO and NEW_WO, and false only for START_WO.
     */
    public final boolean isEditingMode() {
        return mode != Mode.START_WO;
    }

    public final void loadHrSettings() {
        WorkoutPrefs settings = this.settings;
        useIndividualHr = settings.hrmUseIndividual;
        // Both stored ends pass through NumberUtils.toShort before being held as ints.
        hrMinFreq = NumberUtils.toShort(NumberUtils.toShort(settings.hrmFreqFrom));
        hrMaxFreq = NumberUtils.toShort(NumberUtils.toShort(this.settings.hrmFreqTil));
    }

    public final void saveSettings() {
        WorkoutPrefs settings = this.settings;
        settings.hrmUseIndividual = useIndividualHr;
        // Stores the ends in order, so a minimum of 150 and a maximum of 120 are saved as
        // 120..150.
        settings.hrmFreqFrom = NumberUtils.toShort(NumberUtils.toShort(Math.min(hrMinFreq, hrMaxFreq)));
        this.settings.hrmFreqTil = NumberUtils.toShort(NumberUtils.toShort(Math.max(hrMaxFreq, hrMinFreq)));
        WorkoutPrefs prefs = this.settings;
        Workout workout = this.workout;
        prefs.lastWoLevel = workout.level;
        prefs.lastWoType = workout.type;
        // Writes numbers as strings and the flag as a boolean; apply() commits the changes
        // asynchronously.
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("hrmFreqFrom", String.valueOf(prefs.hrmFreqFrom))
                .putString("hrmFreqTil", String.valueOf(prefs.hrmFreqTil)).putString("lastWoType", prefs.lastWoType)
                .putString("lastWoLevel", String.valueOf(prefs.lastWoLevel)).putBoolean("hrmUseIndividual", prefs.hrmUseIndividual).apply();
    }

    /**
     * Fills the init with the global limits and either the user's ordered range or the bounds of
     * the workout level's zone.
     */
    public final void applyHrRange(WorkoutInit init, boolean individual) {
        init.hrMin = minHrLimit;
        init.hrMax = maxHrLimit;
        init.flag = individual;
        if (individual) {
            init.hrFrom = Math.min(hrMinFreq, hrMaxFreq);
            init.hrTil = Math.max(hrMaxFreq, hrMinFreq);
        } else {
            WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
            HrZone[] zones = levels.levels;
            HrZone workoutLevel = zones[workout.level];
            init.hrFrom = workoutLevel.hrFrom;
            init.hrTil = workoutLevel.hrTil;
        }
    }

    public final void updateIndividualVisibility() {
        boolean use = useIndividualHr;
        hrmUseIndividualView.setChecked(use);
        int visible = 0;
        // 0 is View.VISIBLE and 8 is View.GONE, so both range rows show only when the individual
        // range is on.
        individualMinDivider.setVisibility(use ? 0 : 8);
        individualMaxDivider.setVisibility(!use ? 8 : visible);
    }

    public final void updateLevelLabel() {
        WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
        HrZone[] zones = levels.levels;
        HrZone workoutLevel = zones[workout.level];
        TextView textView = levelView;
        StringBuilder builder = new StringBuilder();
        builder.append(workoutLevel.name);
        builder.append(" (");
        // Absolute zones show beats per minute, such as "Name (120 - 140)", and the others show
        // percentages, such as "Name (60% - 70%)".
        if (workoutLevel.absolute) {
            builder.append(workoutLevel.hrFrom);
            builder.append(" - ");
            builder.append(workoutLevel.hrTil);
        } else {
            builder.append(workoutLevel.hrFromPct);
            builder.append("% - ");
            builder.append(workoutLevel.hrTilPct);
            builder.append('%');
        }
        textView.setText(builder.append(')').toString());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (workout == null) {
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(getContext(), R.string.toast_lost_data_cannot_proceed, 1).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        new StringBuilder("onSaveInstanceState; workout=").append(workout).toString();
        saveFields();
        bundle.putString("workoutJson", WorkoutJson.workoutToJsonString(this.workout, WorkoutJson.WorkoutFormat.PARCEL));
        // The sticky profile flag is kept only for START_WO; onViewStateRestored reads it back
        // with a default of false.
        if (mode == Mode.START_WO) {
            bundle.putBoolean("stickySensorProfile", stickySensorProfile);
        }
        // The range is written for every mode except NEW_WO. onViewStateRestored restores it only when
        // "hrmUseIndividual" is present, so a new workout keeps its defaults after a restore.
        if (mode != Mode.NEW_WO) {
            bundle.putBoolean("hrmUseIndividual", useIndividualHr);
            bundle.putShort("hrmFreqFrom", NumberUtils.toShort(Math.min(hrMinFreq, hrMaxFreq)));
            bundle.putShort("hrmFreqTil", NumberUtils.toShort(Math.max(hrMaxFreq, hrMinFreq)));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        String s = "onViewCreated state=" + bundle;
        Mode currentMode = this.mode;
        // Picks the set of views to hide for each mode; STOP_WO also relabels the OK and cancel
        // buttons as save and discard.
        int[] hiddenIds = null;
        if (currentMode != null) {
            switch (currentMode) {
                case START_WO:
                    hiddenIds = START_HIDDEN_IDS;
                    break;
                case STOP_WO: {
                    hiddenIds = STOP_HIDDEN_IDS;
                    Button button = (Button) view.findViewById(R.id.btnOK);
                    button.setText(R.string.button_save);
                    Button button1 = (Button) view.findViewById(R.id.btnCancel);
                    button1.setText(R.string.button_discard);
                    break;
                }
                case EDIT_WO:
                    hiddenIds = EDIT_HIDDEN_IDS;
                    break;
                case NEW_WO:
                    hiddenIds = NEW_HIDDEN_IDS;
                    break;
                default:
                    break;
            }
        }
        // A null mode leaves no set chosen and throws here.
        if (hiddenIds == null) {
            Log.e("mwo-WEDF", "adaptViews");
            throw new IllegalStateException("mwo-WEDF-rV");
        }
        for (int id : hiddenIds) {
            View hidden = view.findViewById(id);
            hidden.setVisibility(View.GONE);
        }
        typeView = (TextView) view.findViewById(R.id.edit_wo_item_type);
        sensorProfileView = (TextView) view.findViewById(R.id.edit_wo_item_sensor_profile);
        levelView = (TextView) view.findViewById(R.id.edit_wo_item_level);
        noteEdit = (EditText) view.findViewById(R.id.edit_wo_item_note);
        // The listener index selects which picker opens: 0 for the type, 1 for the sensor profile
        // and 2 for the level.
        typeView.setOnClickListener(new ActivityLaunchListener(0, this));
        sensorProfileView.setOnClickListener(new ActivityLaunchListener(1, this));
        levelView.setOnClickListener(new ActivityLaunchListener(2, this));
        // The editing views and their change buttons are bound only in the editing modes when a
        // context is available, and the buttons only when the average field exists.
        if (isEditingMode()) {
            Context context = getContext();
            if (context == null) {
                Log.w("mwo-WEDF", "iEF ctx=null");
            } else {
                execDateView = (TextView) view.findViewById(R.id.edit_wo_item_exec_date);
                execTimeView = (TextView) view.findViewById(R.id.edit_wo_item_exec_time);
                durationView = (TextView) view.findViewById(R.id.wo_item_duration);
                EditText text = (EditText) view.findViewById(R.id.edit_wo_item_hr_avg);
                if (text != null) {
                    hrAvgEdit = text;
                    text.setOnFocusChangeListener(new DateFocusListener(this));
                    view.findViewById(R.id.edit_wo_item_exec_date_change)
                            .setOnClickListener(new DateClickListener(this, context));
                    view.findViewById(R.id.edit_wo_item_exec_time_change)
                            .setOnClickListener(new TimeClickListener(this, context));
                    view.findViewById(R.id.edit_wo_item_duration_change)
                            .setOnClickListener(new DurationClickListener(this, context));
                    view.findViewById(R.id.edit_wo_item_hr_avg_change)
                            .setOnClickListener(new PreviewClickListener(this, context));
                }
            }
        }
        this.hrMinEdit = (EditText) view.findViewById(R.id.edit_hr_min);
        this.hrMaxEdit = (EditText) view.findViewById(R.id.edit_hr_max);
        hrMinEdit.setOnFocusChangeListener(new EditTextFocusListener(0, this));
        hrMaxEdit.setOnFocusChangeListener(new EditTextFocusListener(1, this));
        individualMinDivider = view.findViewById(R.id.div_individual_min);
        individualMaxDivider = view.findViewById(R.id.div_individual_max);
        view.findViewById(R.id.edit_hr_min_change).setOnClickListener(new WorkoutClickListener(0, this));
        view.findViewById(R.id.edit_hr_max_change).setOnClickListener(new WorkoutClickListener(1, this));
        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.hrmUseIndividual);
        hrmUseIndividualView = checkedTextView;
        checkedTextView.setOnClickListener(new WorkoutClickListener(2, this));
        view.findViewById(R.id.btnOK).setOnClickListener(new WorkoutStartListener(0, this));
        view.findViewById(R.id.btnCancel).setOnClickListener(new WorkoutStartListener(1, this));
        // With a saved state the form is filled later, in onViewStateRestored, after the workout
        // has been decoded.
        if (bundle == null) {
            loadWorkout();
        }
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle == null) {
            return;
        }
        // A failed decode is logged and leaves workout as it was, which may be null; onResume then
        // shows the toast.
        try {
            String json = bundle.getString("workoutJson");
            if (json != null) {
                workout = WorkoutJson.workoutFromJson(new JSONObject(json), WorkoutJson.WorkoutFormat.PARCEL);
            }
        } catch (Exception e) {
            Log.w("mwo-WEDF", "onVSR failed", e);
        }
        stickySensorProfile = bundle.getBoolean("stickySensorProfile", false);
        // The range is restored only if it was saved, which excludes NEW_WO.
        if (bundle.containsKey("hrmUseIndividual")) {
            useIndividualHr = bundle.getBoolean("hrmUseIndividual");
            hrMinFreq = bundle.getShort("hrmFreqFrom");
            hrMaxFreq = bundle.getShort("hrmFreqTil");
        }
        loadWorkout();
    }

    @Override
    public void onRefresh() {}

    /**
     * The name is passed as an argument string by newInstance, so renaming a constant breaks
     * fragments that are restored with the old name.
     */
    public enum Mode {
        START_WO,
        STOP_WO,
        EDIT_WO,
        NEW_WO
    }

    /**
     * onAttach stores the host as this callback when it implements it, and onDestroyView clears
     * it.
     */
    public interface EditWorkoutCallback {
        void onWorkoutUpdated(Workout workout);

        void onSettingChanged(boolean value);
    }
}
