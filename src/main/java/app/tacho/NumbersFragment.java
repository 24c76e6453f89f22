package app.tacho;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.data.BioCalculator;
import app.data.Calibration;
import app.data.UnitConverter;
import app.data.Units;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.datepicker.ValueFormatter;
import app.device.DeviceInfo;
import app.workout.support.UnitsFormatter;
import app.workout.support.WorkoutStateListener;

import com.goebl.myworkouts.MyWorkoutsApp;

import org.myworkouts.R;

/**
 * Fragment showing the numbers layout.
 */
public class NumbersFragment extends Fragment
		implements WorkoutStateListener, SharedPreferences.OnSharedPreferenceChangeListener {

	public UnitsFormatter profile;
	public ValueFormatter formatter;
	public Calibration scale;
	public Calibration fitScale;
	public float speedLimitHigh;
	public float speedLimitLow;
	public LinearLayout numbersLayout;
	public BioCalculator dataSource;
	public final NumbersState state = new NumbersState();

	@Override
	public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_numbers, container, false);
	}

	public final void initModels() {
		// Models are built once. A later call rebuilds only if formatter or profile is still null,
		// so the other fields keep their first values.
		if (formatter == null || profile == null) {
			final WorkoutPrefs prefs = MyWorkoutsApp.app.createSettings();
			formatter = new ValueFormatter(A(), prefs, null);
			profile = new UnitsFormatter(prefs);
			// The chain is applied in array order: fraction to percent, then to the user's speed
			// unit.
			final UnitConverter[] fractionToSpeedUnit = {Units.fractionToPercentAlt, profile.getSpeedUnit()};
			// scale for converting fraction => [km|mph]/h
			scale = new Calibration(
					value -> Units.applyChain(fractionToSpeedUnit, value),
					Units.kmhToMs(2.5),
					0.02d, 5.0d);
			fitScale = Calibration.buildConverter(profile.getSpeedUnit());
			// 5000 / 3.6 is 5000 km/h in m/s (about 1388.9), which is then converted to the
			// display unit. The low limit uses 1500 km/h (about 416.7 m/s).
			speedLimitHigh = (float) profile.getSpeedUnit().convert(5000 / 3.6);
			speedLimitLow = (float) profile.getSpeedUnit().convert(1500 / 3.6);
			dataSource = BioCalculator.fromSession(prefs, MyWorkoutsApp.app.getWorkoutLevels());
		}
	}

	public final void bindNumbersLayout(final View layout) {
		// This assigns numbersLayout inside the condition. A null view, or one without
		// R.id.numbers, leaves it null and returns.
		if ((numbersLayout = layout == null ? null : layout.findViewById(R.id.numbers)) == null) {
			return;
		}
		// Every rebind hides the numbers layout again.
		numbersLayout.setVisibility(LinearLayout.GONE);
	}

	@Override
	public void b0(Bundle savedInstanceState) {
		super.b0(savedInstanceState);
		initModels();
	}

	// ----------------------------------------------------------------------------
	// Listener
	// ----------------------------------------------------------------------------

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Preference changes can arrive after the activity is gone; they are ignored then.
		if (!DeviceInfo.isActivityAlive(x())) {
			return;
		}
		// Only the item list and layout keys trigger a rebind against the current view.
		if ("geoTachoItems".equals(key) || "geoTachoLayout".equals(key)) {
			bindNumbersLayout(H);
		}
	}

	@Override
	public void u0() {
		F = true;
		bindNumbersLayout(H);
		// Registered here and unregistered in q0, so changes are heard only between the two calls.
		MyWorkoutsApp.app.getAppPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void q0() {
		MyWorkoutsApp.app.getAppPreferences().unregisterOnSharedPreferenceChangeListener(this);
		F = true;
	}

	@Override
	public void onStart() {
		// Without a context there is nothing to initialise.
		if (A() == null) {
			return;
		}
		if (numbersLayout != null) {
			// This has no effect when the models already exist.
			initModels();
			if (WorkoutRecorder.instance.current != null) {
				throw null;
			}
		}
	}

	@Override
	public void onStop() {
	}

	// ----------------------------------------------------------------------------
	// inner helper
	// ----------------------------------------------------------------------------

	public static class NumbersState {
		public String unit = null;
		public String label = null;
	}

}
