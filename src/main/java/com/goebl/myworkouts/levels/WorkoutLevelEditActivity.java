/*
 * Edits one heart-rate zone on a working copy and writes it back into the shared WorkoutLevels
 * only when the user saves. The zone's bounds are shown either as absolute values limited to
 * rangeMin..rangeMax or as percentages 0..100, depending on level.absolute, and the labels, text
 * fields and pickers all follow that flag. Typed text enters the copy through validateRanges and
 * picker choices through the two NumberSelectListener fields; both then normalize the zone and
 * redraw the fields. The copy survives recreation as JSON under "workoutJson". On save it is
 * copied into the stored zone, and the levels are recalculated and persisted through the app
 * executor.
 */
package com.goebl.myworkouts.levels;

import androidx.appcompat.app.AppCompatActivity;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsTracker;
import app.about.AppRateHelper;
import app.data.HrZone;
import app.data.WorkoutLevels;
import app.ui.base.NumberPickerDialog;
import app.ui.base.NumberSelectListener;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.json.JSONException;
import org.json.JSONObject;
import org.myworkouts.R;

/**
 * Edit one {@link app.data.HrZone}.<br/>Shown values and labels depend on {@link app.data.HrZone#absolute}.
 */
public class WorkoutLevelEditActivity extends AppCompatActivity {
	/**
	 * Working copy being edited; the stored zone changes only in onSaveClicked.
	 */
	public HrZone level;
	/**
	 * Absolute bounds taken from WorkoutLevels.hrMin and hrMax; used for absolute validation, the
	 * absolute picker and every normalize call.
	 */
	public int rangeMin;
	public int rangeMax;
	public EditText abbrEdit;
	public EditText nameEdit;
	/** label for {@link #minEdit} - [absolute/relative basis] */
	public TextView minLabel;
	public EditText minEdit;
	/** label for {@link #maxEdit} - [absolute/relative basis] */
	public TextView maxLabel;
	public EditText maxEdit;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.wo_level_hr_range_edit);

		final Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Cancelled is the default result, so leaving through back, the up arrow or the cancel
		// button reports no change; only a successful save sets RESULT_OK.
		setResult(RESULT_CANCELED);

		abbrEdit = (EditText)findViewById(R.id.edit_abbr);
		nameEdit = (EditText)findViewById(R.id.edit_name);
		minLabel = (TextView)findViewById(R.id.label_hr_min);
		minEdit = (EditText)findViewById(R.id.edit_hr_min);
		maxLabel = (TextView)findViewById(R.id.label_hr_max);
		maxEdit = (EditText)findViewById(R.id.edit_hr_max);

		final Bundle extras = getIntent().getExtras();
		if(extras == null) {
			Log.w("mw-WLA", "no extras in intent - closing");
			finish();
			return;
		}
		// -1 when no id was passed, which sends loading down the JSON branch.
		final int levelId = extras.getInt("id", -1);
		final String savedJson = savedState != null ? savedState.getString("workoutJson") : null;
		final WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
		this.rangeMin = levels.hrMin;
		this.rangeMax = levels.hrMax;
		// A list id without saved state copies the matching zone; otherwise the zone is built from
		// the saved JSON, or on first launch from the "workoutJson" extra.
		if(levelId >= 0 && savedJson == null) {

			for(final HrZone l : levels.levels) {
				if(l.index == levelId) {
					// work on a copy, the original is only altered on save
					try {
						// The JSON round trip gives an independent object, so edits made before
						// saving do not reach the shared list.
						this.level = new HrZone(l.toJson());
					} catch(Exception e) {
						throw new IllegalStateException("deepCopy failed");
					}
					break;
				}
			}
		} else {
			try {
				final String json = savedJson != null ? savedJson : extras.getString("workoutJson");
				this.level = new HrZone(new JSONObject(json));
			} catch(Exception e) {
				// a problem in loading from the saved state will _not_ result in an error-alert...
				Log.e("mw-WLA", "restore instance state failed " + e, e);
			}
		}

		abbrEdit.setText(level.abbr);
		nameEdit.setText(level.name);

		final RadioGroup basis = (RadioGroup)findViewById(R.id.radio_wo_level_basis);
		final RadioButton relativeButton = (RadioButton)findViewById(R.id.workoutLevelBasis_relative);
		final RadioButton absoluteButton = (RadioButton)findViewById(R.id.workoutLevelBasis_absolute);
		basis.setOnCheckedChangeListener(this::onBasisChanged);

		final boolean absBases = level.absolute;
		absoluteButton.setChecked(absBases);
		relativeButton.setChecked(!absBases);

		refreshLabels();
		findViewById(R.id.edit_hr_min_change).setOnClickListener(this::onMinChangeClicked);
		findViewById(R.id.edit_hr_max_change).setOnClickListener(this::onMaxChangeClicked);
		findViewById(R.id.btnOK).setOnClickListener(this::onSaveClicked);
		findViewById(R.id.btnCancel).setOnClickListener((view) -> {
			setResult(RESULT_CANCELED);
			finish();
		});

		final View abbrNameContainer = findViewById(R.id.div_expert_edit);
		((SwitchCompat)findViewById(R.id.switch_enable_expert_edit)).setOnCheckedChangeListener((b, checked) -> {
			abbrNameContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
		});

		AppRateHelper.incrementLaunchCount(this, 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only finishes, keeping the cancelled result.
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Saving the working copy makes onCreate take the restore branch after recreation, so
			// unsaved edits and the chosen basis survive a rotation; a failure here is only
			// logged.
			outState.putString("workoutJson", this.level.toJson().toString());
		} catch(Exception e) {
			Log.e("mw-WLA", "onSaveInstanceState failed " + e);
		}
	}

	/**
	 * Fills fields and labels for the active basis; refreshEditTexts then writes the same values
	 * again and clears any error marks.
	 */
	public final void refreshLabels() {
		if(level.absolute) {
			minEdit.setText(String.valueOf(level.hrFrom));
			maxEdit.setText(String.valueOf(level.hrTil));
			minLabel.setText(R.string.edit_hr_from_abs);
			maxLabel.setText(R.string.edit_hr_til_abs);
		}
		else {
			minEdit.setText(String.valueOf(level.hrFromPct));
			maxEdit.setText(String.valueOf(level.hrTilPct));
			minLabel.setText(R.string.edit_hr_from_rel);
			maxLabel.setText(R.string.edit_hr_til_rel);
		}
		refreshEditTexts();
	}

	public void onBasisChanged(RadioGroup radioGroup, int i) {
		// Only the flag changes; the fields are then refilled from the stored values of the newly
		// chosen basis, which drops any text typed but not yet validated.
		level.absolute = i == R.id.workoutLevelBasis_absolute;
		refreshLabels();
	}

	public void onMinChangeClicked(View view) {
		validateRanges(); // take over values typed into the edit fields
		// If the typed text was invalid the copy is unchanged, so the picker starts from the last
		// accepted value; percentages are picked in 0..100.
		if(level.absolute) {
			showValuePicker(level.hrFrom, rangeMin, rangeMax, minChangeListener);
		} else {
			showValuePicker(level.hrFromPct, 0, 100, minChangeListener);
		}
	}

	public void onMaxChangeClicked(View view) {
		validateRanges(); // take over values typed into the edit fields
		if(level.absolute) {
			showValuePicker(level.hrTil, rangeMin, rangeMax, maxChangeListener);
		} else {
			showValuePicker(level.hrTilPct, 0, 100, maxChangeListener);
		}
	}

	public void onSaveClicked(View view) {
		boolean valid = true;

		// A disabled abbreviation field skips the name checks and keeps abbr and name as loaded.
		if(!abbrEdit.isEnabled()) {
			abbrEdit.setError(null);
			nameEdit.setError(null);
		}
		else { // editable: check name+abbr
			// Both values are trimmed before checking, so an entry of only spaces counts as empty;
			// the abbreviation must have 1 to 5 characters and the name 1 to 50, so "Zone 12" (7
			// characters) fails as an abbreviation.
			level.abbr = abbrEdit.getText().toString().trim();
			level.name = nameEdit.getText().toString().trim();
			boolean abbrValid = true;
			boolean nameValid = true;

			// abbreviation is required
			if(level.abbr.trim().length() == 0) {
				abbrEdit.setError(getString(R.string.validation_abbr_required));
				abbrValid = false;
			}

			// abbreviation has a max length
			if(level.abbr.length() > 5) {
				abbrEdit.setError(getString(R.string.validation_abbr_max_length));
				abbrValid = false;
			}
			if(abbrValid) abbrEdit.setError(null);

			// name is required
			if(level.name.length() == 0) {
				nameEdit.setError(getString(R.string.validation_name_not_empty));
				nameValid = false;
			} else if(level.name.length() > 50) {
				nameEdit.setError(getString(R.string.validation_name_too_long));
				nameValid = false;
			}
			if(nameValid) nameEdit.setError(null);
			valid = abbrValid & nameValid;
		}

		// The range check runs even when the texts are invalid, so all field errors appear at
		// once.
		valid &= validateRanges();

		if(valid) {
			final MyWorkoutsApp app = MyWorkoutsApp.instance;
			final WorkoutLevels levels = app.getWorkoutLevels();
			// The copy's index selects the stored zone, and its data are copied into that existing
			// object instead of replacing it in the array.
			final HrZone toAlter = levels.levels[this.level.index];
			try {
				toAlter.fromJson(this.level.toJson());
			} catch(Exception e) {
				throw new IllegalStateException("setFrom failed");
			}

			AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.WoLevelsSave, "set-level-" + this.level.index);

			// The whole set is recalculated only after the new bounds are in place.
			levels.recalculate();

			// Resetting lastSync to 0 and stamping lastUpdate with the current time mark the
			// levels as changed since the last sync; the save task is then handed to the app
			// executor rather than run in this click handler.
			levels.lastSync = 0L;
			levels.lastUpdate = System.currentTimeMillis();
			app.executor.execute(app.saveWorkoutLevelsTask);
			setResult(RESULT_OK);
			finish();
		}
	}

	@SuppressLint("NewApi")
	public final void showValuePicker(final int previousValue, final int min, final int max, NumberSelectListener listener) {
		final NumberPickerDialog picker = new NumberPickerDialog(this, 0);
		picker.listener = listener;
		// Min and max are set before the value because NumberPicker clamps setValue to the current
		// range; a previous value outside min..max shows as the nearest bound.
		picker.picker.setMinValue(min);
		picker.picker.setMaxValue(max);
		picker.picker.setValue(previousValue);

		picker.show();
	}

	public final void refreshEditTexts() {
		// Shows the stored value of the active basis and clears errors left by earlier validation.
		final int min = level.absolute ? level.hrFrom : level.hrFromPct;
		minEdit.setText(String.valueOf(min));
		minEdit.setError(null);
		final int max = level.absolute ? level.hrTil : level.hrTilPct;
		maxEdit.setText(String.valueOf(max));
		maxEdit.setError(null);
	}

	/**
	 * Stores the picked lower bound in the field of the current basis, normalizes with the
	 * absolute range and redraws; the order of from and til is checked only later, in
	 * validateRanges.
	 */
	public final NumberSelectListener minChangeListener = new NumberSelectListener() {
		@Override
		public void onNumberSelected(int value) {
			if(level.absolute) {
				level.hrFrom = value;
			} else {
				level.hrFromPct = value;
			}
			level.normalize(rangeMin, rangeMax);
			refreshEditTexts();
		}
	};

	/**
	 * Same as minChangeListener, for the upper bound.
	 */
	public final NumberSelectListener maxChangeListener = new NumberSelectListener() {
		@Override
		public void onNumberSelected(int value) {
			if(level.absolute) {
				level.hrTil = value;
			} else {
				level.hrTilPct = value;
			}
			level.normalize(rangeMin, rangeMax);
			refreshEditTexts();
		}
	};

	/**
	 * Takes over the numbers of the min and max fields if both are valid for the basis, normalizes them and
	 * checks that from is lower than til.
	 *
	 * @return {@code true} if the user-input is valid.
	 */
	public final boolean validateRanges() {
		// -1 is passed as the second argument; any negative number, including that one, fails
		// validateInput.
		final int min = v.parseInt(minEdit.getText().toString(), -1);
		final int max = v.parseInt(maxEdit.getText().toString(), -1);
		boolean valid = validateInput(minEdit, min);
		valid &= validateInput(maxEdit, max); // & in order not to skip the second validation

		// The copy is changed only when both fields pass, so one bad field leaves both stored
		// values as they were.
		if(valid) {
			if(level.absolute) {
				level.hrFrom = min;
				level.hrTil = max;
			} else {
				level.hrFromPct = min;
				level.hrTilPct = max;
			}
			level.normalize(rangeMin, rangeMax);
			// The order check reads hrFrom and hrTil after normalize, in both bases; equal bounds
			// also fail, for example 150 and 150.
			if(level.hrFrom >= level.hrTil) {
				Toast.makeText(this, R.string.validation_wo_level_from_til, Toast.LENGTH_LONG).show();
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Checks the number's range (absolute is >= {@link #rangeMin} and &lt;= {@link #rangeMax}, relative 0-100)
	 * and sets the error of the field accordingly.
	 *
	 * @param field the edit-field
	 * @return {@code false} for a negative number or a number out of range.
	 */
	public final boolean validateInput(final EditText field, final int updatedValue) {
		// With rangeMin 100 and rangeMax 200, an absolute 95 gets the error "100..200", a relative
		// 120 gets "0% - 100%", and 150 clears the error in both modes.
		if(updatedValue < 0) {
			field.setError(getString(R.string.validation_invalid_number));
			return false;
		}

		if(level.absolute) {
			if(updatedValue < rangeMin || updatedValue > rangeMax) {
				field.setError(rangeMin + ".." + rangeMax);
				return false;
			}
		}
		else { // relative (percentage)
			if(updatedValue > 100) {
				field.setError("0% - 100%");
				return false;
			}
		}
		field.setError(null);
		return true;
	}
}
