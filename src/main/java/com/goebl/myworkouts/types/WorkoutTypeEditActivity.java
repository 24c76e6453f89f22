/*
 * Edits one workout type, either read from the provider (action "edit" with an item URI) or new
 * (action "create"), and shows it in text fields, a favorite icon, a color swatch and three
 * spinners for FIT sport, FIT sub sport and Google Fit category. Saving validates abbreviation and
 * name, then inserts or updates the row depending on whether workoutUri is set. If a stored type's
 * abbreviation changed, a dialog first asks whether existing workouts should be renamed through
 * RenameWorkoutTypeIntentService. Colors come back from ChooseColorActivity in onActivityResult,
 * and workoutUri is carried across recreation in the saved state.
 */
package com.goebl.myworkouts.types;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import app.util.StringUtils;
import app.analytics.AnalyticsTracker;
import app.data.ColorPreset;
import app.data.SensorProfile;
import app.quasalix.WorkoutType;
import app.provider.WorkoutProvider;
import app.about.AppRateHelper;
import app.workout.support.AnalyticsEvent;
import app.workout.support.ZoneResourceIds;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acra.ACRA;
import org.myworkouts.R;

/**
 * Edits and saves one workout type.
 */
public class WorkoutTypeEditActivity extends AppCompatActivity {

    /**
     * Google Fit categories built from two resource arrays and sorted by name; backs
     * googleFitAdapter and the code lookup in onCreate.
     */
    public List<WorkoutType> quasaLix;
    public ArrayAdapter<Sport> sportAdapter;
    public ArrayAdapter<SubSport> subSportAdapter;
    public ArrayAdapter<WorkoutType> googleFitAdapter;

    public EditText abbrEdit;
    public EditText nameEdit;
    public TextView colorView;
    public TextView sensorProfileView;
    public ImageView favoriteView;
    public Spinner sportSpinner;
    public Spinner subSportSpinner;
    public Spinner googleFitSpinner;
    /**
     * Null until the type is stored; saveWorkoutType inserts when null and updates otherwise.
     */
    public Uri     workoutUri;
    /**
     * Model being edited; saveWorkoutType copies the views into it before writing.
     */
    public ColorPreset workoutType;

    /**
     * After trimming, the abbreviation must be 1 to 5 characters and the name 1 to 50, e.g.
     * "RUNNING" fails with 7; every failing field shows its error before the method returns.
     */
    public void onSaveClick(View view) {
        String initialAbbr = abbrEdit.getText().toString().trim();
        String oldAbbr = workoutType.abbr;

        // validation
        boolean ok = true;
        final String abbr = abbrEdit.getText().toString().trim();
        if (abbr.length() == 0) {
            ok = false;
            abbrEdit.setError(getString(R.string.validation_abbr_required));
        }
        if (abbr.length() > 5) {
            ok = false;
            abbrEdit.setError(getString(R.string.validation_abbr_max_length));
        }
        final String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            ok = false;
            nameEdit.setError(getString(R.string.validation_name_not_empty));
        } else if (name.length() > 50) {
            ok = false;
            nameEdit.setError(getString(R.string.validation_name_too_long));
        }
        if (!ok) {
            return;
        }

        // Only a stored type with a changed abbreviation gets the dialog; a type not yet stored,
        // or one whose abbreviation is unchanged, saves directly.
        if (!initialAbbr.equals(oldAbbr) && workoutUri != null) {
            // ask whether existing workouts should get the new abbr too
            DialogInterface.OnClickListener listener = (dialog, whichButton) -> {
                AnalyticsEvent event = AnalyticsEvent.WoTypeEdit;
                v.dismissDialog(dialog, this);
                // The neutral cancel button matches neither case, so nothing is saved and the
                // editor stays open.
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        renameWorkoutType(oldAbbr, initialAbbr);   // rename only if user opts in
                        saveWorkoutType();
                        AnalyticsTracker.getInstance().sendEvent(event, "change-abbr-wo-update-yes");
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        saveWorkoutType();
                        AnalyticsTracker.getInstance().sendEvent(event, "change-abbr-wo-update-no");
                        break;
                }
            };
            String msg = getString(R.string.alert_confirm_change_workout_type_abbr_from_to,
                                   oldAbbr, initialAbbr);
            Log.w("goebl-WTEA", "show alert ch abbr");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setNeutralButton(R.string.cancel, listener);
            builder.setNegativeButton(R.string.no, listener);
            builder.setPositiveButton(R.string.yes, listener);
            builder.create().show();
        } else {
            saveWorkoutType();
        }
    }

    /**
     * Only flips the flag and icon; the change reaches the provider on the next save.
     */
    public void onFavoriteClick(View v) {
        workoutType.favorite = !workoutType.favorite;
        int resId = workoutType.favorite ? R.drawable.ic_favorite : R.drawable.ic_no_favorite;
        favoriteView.setImageResource(resId);
    }

    /**
     * Copies the text fields and the three spinner selections into workoutType, then writes it.
     */
    public final void saveWorkoutType() {
        AnalyticsEvent event = AnalyticsEvent.WoTypeEdit;
        workoutType.abbr = abbrEdit.getText().toString().trim();
        workoutType.name = nameEdit.getText().toString().trim();
        Sport sport = (Sport) sportSpinner.getSelectedItem();
        workoutType.sport = sport.getValue();
        SubSport subSport = (SubSport) subSportSpinner.getSelectedItem();
        workoutType.subSport = subSport.getValue();
        WorkoutType gmsFitWorkoutType = (WorkoutType) googleFitSpinner.getSelectedItem();
        workoutType.category = gmsFitWorkoutType.code;
        ContentResolver cr = getContentResolver();
        try {
            if (workoutUri == null) {
                ContentValues values = v.workoutTypeValues(workoutType);
                Uri uri = cr.insert(WorkoutProvider.WoTypes.contentUri, values);
                // The new row id is the second path segment of the returned URI, e.g. segments [x,
                // "12"] give 12.
                long id = Long.parseLong(uri.getPathSegments().get(1));
                // sequence holds the row id, which the update branch appends to the item base URI.
                workoutType.sequence = (int) id;
                // Remembering the URI means a later save of this activity updates the row instead
                // of inserting a second one.
                workoutUri = uri;
                AnalyticsTracker.getInstance().sendEvent(event, "create");
                AppRateHelper.incrementLaunchCount(this, 2);
            } else {
                ContentValues values = v.workoutTypeValues(workoutType);
                Uri uri = ContentUris.withAppendedId(
                        WorkoutProvider.WoTypes.contentUriSlash,
                        workoutType.sequence);
                int rowCount = cr.update(uri, values, null, null);
                // A row count other than 1 is only logged; the activity still reports RESULT_OK
                // and finishes.
                if (rowCount != 1) {
                    Log.w("goebl-TDAO", "update failed; rowCount=" + rowCount + " (should be 1)");
                }
                AnalyticsTracker.getInstance().sendEvent(event, "update");
                AppRateHelper.incrementLaunchCount(this, 1);
            }
            setResult(RESULT_OK);
            // Names "TEST-ACRA" and "TEST-ACRA-SILENT", in any case, send a test error report
            // after the type has already been saved.
            if ("TEST-ACRA".equalsIgnoreCase(workoutType.name)) {
                if (ACRA.isInitialised()) {
                    ACRA.getErrorReporter().handleException(new RuntimeException("TEST-ACRA"));
                } else {
                    Log.e("goebl-WTEA", "ACRA not initialized");
                }
            }
            if ("TEST-ACRA-SILENT".equalsIgnoreCase(workoutType.name)) {
                MyWorkoutsApp.instance.reportError(new RuntimeException("TEST-ACRA-SILENT"));
            }
            finish();
        } catch (final Exception e) {
            Log.w("goebl-WTEA", "show alert saveWoT e=" + e);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_warning);
            builder.setMessage(R.string.message_save_workout_type_failed);
            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Sends intent to a service invoked in background for renaming existing
     * workouts.
     *
     * @param oldAbbr old abbr which is changed
     * @param newAbbr new abbr for old abbr
     */
    public final void renameWorkoutType(String oldAbbr, String newAbbr) {
        // The work runs later on the service; enqueueWork needs a job id that stays the same for
        // this service class.
        Intent intent = new Intent(this, RenameWorkoutTypeIntentService.class);
        intent.putExtra("abbrOld", oldAbbr);
        intent.putExtra("abbrNew", newAbbr);
        JobIntentService.enqueueWork(this, RenameWorkoutTypeIntentService.class, 21041, intent);
    }

    public final void updateColorView() {
        // Uses the same paired tables as the color grid: background from zoneTextIds, text color
        // from zoneTextAltIds.
        colorView.setBackgroundResource(ZoneResourceIds.zoneTextIds[workoutType.getColorIndex()]);
        colorView.setTextColor(getResources().getColor(ZoneResourceIds.zoneTextAltIds[workoutType.getColorIndex()]));
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            switch (reqCode) {
                // The chosen grid position is stored as key "idx:<position>", e.g. 3 gives
                // "idx:3", and colorIndex is set to -1 before the swatch is redrawn.
                case 29061: // color chooser
                    int idx = data.getIntExtra("idx", 0);
                    workoutType.key = StringUtils.concatInt("idx:", idx);
                    workoutType.colorIndex = -1;
                    updateColorView();
                    break;
                case 29062: // sensor profile chooser
                    // The profile id lands in rank and its name is looked up for display.
                    int profileId = data.getIntExtra("id", 0);
                    workoutType.rank = profileId;
                    SensorProfile sensorProfile = MyWorkoutsApp.instance.getSensorProfiles().findProfile(workoutType.rank);
                    sensorProfileView.setText(sensorProfile.name);
                    break;
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        AnalyticsEvent event = AnalyticsEvent.WoTypeEdit;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_wo_type);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        abbrEdit = (EditText)findViewById(R.id.edit_wo_type_abbr);
        nameEdit = (EditText)findViewById(R.id.edit_wo_type_name);
        colorView = (TextView)findViewById(R.id.edit_wo_type_color);
        sensorProfileView = (TextView)findViewById(R.id.edit_wo_type_sensor_profile);
        // The sensor profile section is hidden in this screen.
        findViewById(R.id.div_sensor_profile).setVisibility(View.GONE);
        favoriteView = (ImageView)findViewById(R.id.edit_favorite);

        sportSpinner = (Spinner)findViewById(R.id.edit_wo_type_fit_sport);
        Sport[] sports = Sport.values();
        List<Sport> sportList = new ArrayList<Sport>(sports.length);
        for (Sport sport : sports) {
            // ALL and INVALID are left out of the choices, so only concrete sports can be picked;
            // sub sports below are filtered the same way.
            if (sport != Sport.ALL && sport != Sport.INVALID) {
                sportList.add(sport);
            }
        }
        sportAdapter = new ArrayAdapter<Sport>(this, android.R.layout.simple_spinner_dropdown_item, sportList);
        sportSpinner.setAdapter(sportAdapter);

        subSportSpinner = (Spinner)findViewById(R.id.edit_wo_type_fit_sub_sport);
        SubSport[] subSports = SubSport.values();
        List<SubSport> subSportList = new ArrayList<SubSport>(subSports.length);
        for (SubSport subSport : subSports) {
            if (subSport != SubSport.ALL && subSport != SubSport.INVALID) {
                subSportList.add(subSport);
            }
        }
        subSportAdapter = new ArrayAdapter<SubSport>(this, android.R.layout.simple_spinner_dropdown_item, subSportList);
        subSportSpinner.setAdapter(subSportAdapter);

        // Google Fit workout types
        String[] sportCodes = getResources().getStringArray(R.array.googleFitSportCodes);
        String[] sportNames = getResources().getStringArray(R.array.googleFitSportNames);
        quasaLix = new ArrayList<WorkoutType>(sportCodes.length);
        // Codes and names pair by index, so the names array must be at least as long as the codes
        // array.
        for (int i = 0; i < sportCodes.length; i++) {
            WorkoutType workoutType = new WorkoutType();
            workoutType.label = sportNames[i];
            workoutType.code = sportCodes[i];
            quasaLix.add(workoutType);
        }
        // sort by name/label
        Collections.sort(quasaLix, new WorkoutType.NameComparator());
        googleFitSpinner = (Spinner)findViewById(R.id.edit_wo_type_google_fit_sport);
        googleFitAdapter = new ArrayAdapter<WorkoutType>(this, android.R.layout.simple_spinner_dropdown_item, quasaLix);
        googleFitSpinner.setAdapter(googleFitAdapter);

        // Restored from saved state; the "edit" branch below replaces it with the URI from the
        // intent.
        workoutUri = (savedInstanceState == null)
                ? null
                : (Uri) savedInstanceState.getParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type");
        Bundle extras = getIntent().getExtras();
        if (extras != null && "edit".equals(getIntent().getAction())) {
            workoutUri = (Uri) extras.getParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type");
            Cursor cursor = getContentResolver().query(
                    workoutUri, WorkoutProvider.WoTypes.projection, null, null, null);
            // Reads the first row only; the item URI addresses a single type.
            cursor.moveToNext();
            workoutType = v.workoutTypeFromRow(cursor);
            cursor.close();
            AnalyticsTracker.getInstance().sendEvent(event, "edit-for-update");
        } else if ("create".equals(getIntent().getAction())) {
            workoutType = new ColorPreset();
            workoutType.favorite = true;
            AnalyticsTracker.getInstance().sendEvent(event, "edit-for-create");
        }
        abbrEdit.setText(workoutType.abbr);
        nameEdit.setText(workoutType.name);
        favoriteView.setImageResource(workoutType.favorite ? R.drawable.ic_favorite : R.drawable.ic_no_favorite);
        updateColorView();

        // Selects each spinner entry from the stored value by looking it up in the lists built
        // above.
        int pos = sportAdapter.getPosition(Sport.getByValue(workoutType.sport));
        sportSpinner.setSelection(pos);
        pos = subSportAdapter.getPosition(SubSport.getByValue(workoutType.subSport));
        subSportSpinner.setSelection(pos);
        WorkoutType gmsFitWorkoutType = WorkoutType.findByCode(quasaLix, workoutType.category);
        pos = googleFitAdapter.getPosition(gmsFitWorkoutType);
        googleFitSpinner.setSelection(pos);

        // Opens the color grid; its result arrives under request code 29061 in onActivityResult.
        findViewById(R.id.edit_wo_type_color).setOnClickListener((View v) -> {
            Intent intent = new Intent(this, ChooseColorActivity.class);
            startActivityForResult(intent, 29061);
        });
        findViewById(R.id.btnOK).setOnClickListener(this::onSaveClick);
        // Leaves without saving and reports RESULT_CANCELED.
        findViewById(R.id.btnCancel).setOnClickListener((View v) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        favoriteView.setOnClickListener(this::onFavoriteClick);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button finishes without saving and without setting a result.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps the row URI so a recreated activity still knows which stored type it is editing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type", workoutUri);
    }

}
