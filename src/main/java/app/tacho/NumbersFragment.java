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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_numbers, container, false);
	}

	public final void initModels() {
		// Models are built once. A later call rebuilds only if formatter or profile is still null,
		// so the other fields keep their first values.
		if (formatter == null || profile == null) {
			final WorkoutPrefs prefs = MyWorkoutsApp.instance.createSettings();
			formatter = new ValueFormatter(getContext(), prefs, null);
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
			dataSource = BioCalculator.fromSession(prefs, MyWorkoutsApp.instance.getWorkoutLevels());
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initModels();
	}

	// ----------------------------------------------------------------------------
	// Listener
	// ----------------------------------------------------------------------------

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Preference changes can arrive after the activity is gone; they are ignored then.
		if (!DeviceInfo.isActivityAlive(getActivity())) {
			return;
		}
		// Only the item list and layout keys trigger a rebind against the current view.
		if ("geoTachoItems".equals(key) || "geoTachoLayout".equals(key)) {
			bindNumbersLayout(getView());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bindNumbersLayout(getView());
		// Registered here and unregistered in onPause, so changes are heard only between the two calls.
		MyWorkoutsApp.instance.getAppPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		MyWorkoutsApp.instance.getAppPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a context there is nothing to initialise.
		if (getContext() == null) {
			return;
		}
		if (numbersLayout != null) {
			// This has no effect when the models already exist.
			initModels();
			if (WorkoutRecorder.instance.session != null) {
				throw null;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// ----------------------------------------------------------------------------
	// inner helper
	// ----------------------------------------------------------------------------

	public static class NumbersState {
		public String unit = null;
		public String label = null;
	}

}
