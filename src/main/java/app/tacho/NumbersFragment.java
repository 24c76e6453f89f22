/*
 * Fills a page of live workout numbers as rows of label-and-value cells. The row sizes come from a
 * stored NumberLayout name and the cell contents from a stored item list, read from app
 * preferences. bindNumbersLayout rebuilds the whole grid, calling readItem for each cell. readItem
 * returns the value text and leaves the label and unit in the shared state object, so the caller
 * reads state right after each call. initModels must have run first, since readItem uses
 * formatter, profile and dataSource. Rebuilds happen on resume, on start with a running session,
 * and on changes to the two layout keys while the fragment is resumed.
 */
package app.tacho;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.BioCalculator;
import app.data.Calibration;
import app.data.FloatReading;
import app.data.PeakMetric;
import app.data.SampleHistory;
import app.data.Scalable;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stats;
import app.data.TemperatureData;
import app.data.UnitConverter;
import app.data.Units;
import app.data.Weighted;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.datepicker.ValueFormatter;
import app.device.DeviceInfo;
import app.export.Segment;
import app.export.TrackPoint;
import app.workout.support.UnitsFormatter;
import app.workout.support.WorkoutStateListener;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.ArrayList;
import java.util.List;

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
	/**
	 * One object reused for every cell, so its label and unit only hold for the item passed to the
	 * latest readItem call.
	 */
	public final NumbersState state = new NumbersState();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_numbers, container, false);
	}

	/**
	 * The body runs only while formatter or profile is null, so repeated calls from onCreate and
	 * onStart keep the objects built the first time.
	 */
	public final void initModels() {
		if (formatter == null || profile == null) {
			final WorkoutPrefs prefs = MyWorkoutsApp.instance.createSettings();
			formatter = new ValueFormatter(getContext(), prefs, null);
			profile = new UnitsFormatter(prefs);
			final UnitConverter[] fractionToSpeedUnit = {Units.fractionToPercentAlt, profile.getSpeedUnit()};
			// scale for converting fraction => [km|mph]/h
			scale = new Calibration(
					value -> Units.applyChain(fractionToSpeedUnit, value),
					Units.kmhToMs(2.5),
					0.02d, 5.0d);
			fitScale = Calibration.buildConverter(profile.getSpeedUnit());
			// 3.6 is a double literal, so the division is done in double before the unit
			// conversion; the result is narrowed to float afterwards.
			speedLimitHigh = (float) profile.getSpeedUnit().convert(5000 / 3.6);
			speedLimitLow = (float) profile.getSpeedUnit().convert(1500 / 3.6);
			dataSource = BioCalculator.fromSession(prefs, MyWorkoutsApp.instance.getWorkoutLevels());
		}
	}

	public final void bindNumbersLayout(final View layout) {
		// A null layout, or one without R.id.numbers, also sets numbersLayout to null, which makes
		// onStart skip its later rebinds.
		if ((numbersLayout = layout == null ? null : layout.findViewById(R.id.numbers)) == null) {
			return;
		}
		// Rows as the chosen layout gives them, one cell per chosen item in order, each filled
		// from the running session; every rebind builds them again.
		final SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
		// A stored name that matches no NumberLayout constant makes valueOf throw
		// IllegalArgumentException.
		final int[] rows = NumberLayout.valueOf(prefs.getString("geoTachoLayout", NumberLayout.DEFAULT.name())).sizes;
		final List<TachoItemType> items = TachoItemType.parse(prefs.getString("geoTachoItems", TachoItemType.defaultItems));
		final LayoutInflater inflater = LayoutInflater.from(numbersLayout.getContext());
		final SessionSensors session = WorkoutRecorder.instance.session;
		// With no session the list is empty, so readItem sees no last or previous point and the
		// point-based items show no data.
		final List<TrackPoint> points = session == null ? new ArrayList<>() : session.track.getAllPoints();
		// Old rows are dropped first so that a rebind does not stack a second grid under the
		// first.
		numbersLayout.removeAllViews();
		// next runs across all rows. Rows stop filling when the items run out, and items beyond
		// the total cell count are not shown; e.g. NL2_3 with three items gives two cells, then
		// one.
		int next = 0;
		for (int size : rows) {
			final LinearLayout row = new LinearLayout(numbersLayout.getContext());
			numbersLayout.addView(row);
			for (int i = 0; i < size && next < items.size(); i++) {
				final View cell = inflater.inflate(R.layout.numbers_cell, row, false);
				// readItem has to run before the two setText calls because it sets state.label and
				// state.unit; trim removes the trailing space when the unit is empty.
				final String value = readItem(items.get(next++), session, points);
				((TextView) cell.findViewById(R.id.number_label)).setText(state.label);
				((TextView) cell.findViewById(R.id.number_value)).setText((value + " " + state.unit).trim());
				row.addView(cell);
			}
		}
		numbersLayout.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * One item's value from the running session and its track points, as the live pages show it;
	 * its label and unit go to state. Without a reading the value is the no-data text.
	 */
	public final String readItem(final TachoItemType item, final SessionSensors session, final List<TrackPoint> points) {
		// labelRes 0, as on none, gives an empty label instead of a resource lookup.
		state.label = item.labelRes == 0 ? "" : getString(item.labelRes);
		state.unit = "";
		final String noData = getString(R.string.noSensorData);
		final WorkoutRecorder recorder = WorkoutRecorder.instance;
		final SampleHistory hrm = recorder.getWidget(SensorType2.HRM);
		// last and prev are the two newest points of the whole track.
		final int n = points.size();
		final TrackPoint last = n > 0 ? points.get(n - 1) : null;
		final TrackPoint prev = n > 1 ? points.get(n - 2) : null;
		// A non-null prev implies n is at least 2, so last is set too. The timestamps are taken as
		// milliseconds: 2000 ms apart gives 2.0 seconds.
		final double seconds = prev == null ? 0 : (last.timestamp - prev.timestamp) / 1000d;
		// Items that use height need an altitude on both points.
		final boolean climb = prev != null && last.hasAltitude() && prev.hasAltitude();
		switch (item) {
			case tour_time:
				return formatter.formatElapsed(recorder.elapsedMillis());
			case hrm: {
				state.unit = formatter.getHeartRateUnit();
				// A value is shown only while the sink reports it as fresh, so an old heart rate
				// falls back to the no-data text.
				final PeakMetric metric = hrm == null ? null : (PeakMetric) hrm.sink;
				return metric != null && metric.isFresh() ? String.valueOf(metric.peak()) : noData;
			}
			case cad: {
				state.unit = formatter.getCadenceUnit();
				final SampleHistory cad = recorder.getWidget(SensorType2.CAD);
				final Weighted weighted = cad == null ? null : (Weighted) cad.sink;
				return weighted != null && weighted.isFresh() ? formatter.formatFloat(weighted.getWeight()) : noData;
			}
			case speed: {
				state.unit = getString(profile.getSpeedUnitResId());
				final SampleHistory bike = recorder.getWidget(SensorType2.BIKE_SPEED);
				final Scalable wheel = bike == null ? null : (Scalable) bike.sink;
				return wheel != null && wheel.isFresh() ? formatter.formatConverted(wheel.getScale() * 100, profile.getSpeedUnit()) : noData;
			}
			case pace: {
				state.unit = getString(profile.getPaceUnitResId());
				final SampleHistory sdm = recorder.getWidget(SensorType2.SDM_SPEED);
				final FloatReading stride = sdm == null ? null : (FloatReading) sdm.sink;
				// A fresh reading can still be NaN, and that also counts as no data.
				return stride != null && stride.isFresh() && !Float.isNaN(stride.getValue())
						? formatter.formatPace(stride.getValue() * 100) : noData;
			}
			case env: {
				state.unit = getString(profile.getTemperatureUnitResId());
				final SampleHistory env = recorder.getWidget(SensorType2.ENV);
				final Stats temperature = env == null ? null : (Stats) env.sink;
				// The average must pass the Celsius check before conversion. It is printed with
				// one decimal using the default locale's separator.
				return temperature != null && temperature.isFresh() && TemperatureData.isValidCelsius(temperature.average())
						? String.format("%.1f", profile.getTemperatureUnit().convert(temperature.average())) : noData;
			}
			case energy_per_hour: {
				state.unit = formatter.getEnergyUnit();
				final PeakMetric metric = hrm == null ? null : (PeakMetric) hrm.sink;
				return metric != null && metric.isFresh()
						? formatter.formatInt((int) Math.round(dataSource.caloriesFor(metric.peak(), DateUtils.HOUR_IN_MILLIS))) : noData;
			}
			case energy_total:
				state.unit = formatter.getEnergyUnit();
				// No tail sample means no data; otherwise the cast to int drops the fraction
				// rather than rounding.
				return hrm == null || hrm.tailSample == null ? noData
						: formatter.formatInt((int) dataSource.caloriesFor(hrm.tailSample.getAverage(), recorder.elapsedMillis()));
			case distance:
			case gps_distance: {
				// With no session, -1 goes to formatDistance as the distance.
				long meters = session == null ? -1L : session.getDistance();
				// The sum covers straight hops between consecutive points inside each segment and
				// never across segments; e.g. points A, B, C add AB plus BC, and a one-point
				// segment adds nothing. The track's monitor is held while walking the segments.
				if (item == TachoItemType.gps_distance && session != null) {
					double track = 0;
					synchronized (session.track) {
						for (Segment segment : session.track.segments) {
							for (int i = 1; i < segment.points.size(); i++) {
								track += segment.points.get(i - 1).distanceTo(segment.points.get(i));
							}
						}
					}
					meters = Math.round(track);
				}
				// formatDistance returns the value text at index 0 and the unit text at index 1.
				final String[] distance = formatter.formatDistance(meters);
				state.unit = distance[1];
				return distance[0];
			}
			case gps_speed:
				state.unit = getString(profile.getSpeedUnitResId());
				// seconds > 0 excludes a missing previous point and equal timestamps.
				return seconds > 0 ? formatter.formatConverted(prev.distanceTo(last) * 100 / seconds, profile.getSpeedUnit()) : noData;
			case gps_height:
				state.unit = getString(profile.getAltitudeUnitResId());
				return last != null && last.hasAltitude() ? String.format("%.0f", profile.getAltitudeUnit().convert(last.getAltitude())) : noData;
			case speed_v:
				// formatSlope and getVerticalSpeedUnit are the vertical speed's format (cm/min in) and label
				state.unit = formatter.getVerticalSpeedUnit();
				// The height change per second times 60 gives a per-minute rate; a 2 rise over 10
				// seconds gives 12.
				return climb && seconds > 0 ? formatter.formatSlope((last.getAltitude() - prev.getAltitude()) * 60 / seconds) : noData;
			case slope: {
				state.unit = "%";
				// Distance is 0 without a previous point, and the meters > 0 test keeps the
				// division below from dividing by zero.
				final double meters = prev == null ? 0 : prev.distanceTo(last);
				// cm of height per m of way is the slope in percent
				return climb && meters > 0 ? formatter.formatWithThreshold((float) ((last.getAltitude() - prev.getAltitude()) / meters), 100) : noData;
			}
			default:
				// Covers none and any item without its own case.
				return noData;
		}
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
		// Nothing is rebuilt once the activity is no longer alive.
		if (!DeviceInfo.isActivityAlive(getActivity())) {
			return;
		}
		if ("geoTachoItems".equals(key) || "geoTachoLayout".equals(key)) {
			// Only the layout and item keys rebuild the grid; other preference keys are ignored.
			bindNumbersLayout(getView());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The rebuild picks up any layout changes made while paused, because the listener is not
		// registered then.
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
		// numbersLayout is non-null only after a bind found the numbers view, so a start before
		// any such bind does nothing more here.
		if (getContext() == null) {
			return;
		}
		if (numbersLayout != null) {
			initModels();
			if (WorkoutRecorder.instance.session != null) {
				bindNumbersLayout(getView());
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
		/**
		 * Both fields are null until the first readItem call.
		 */
		public String unit = null;
		public String label = null;
	}

}
