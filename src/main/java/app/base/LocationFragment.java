/*
 * Shows the latest recorded track sample as text: latitude and longitude in two formats, altitude
 * in the chosen altitude unit, precision in metres or feet, and the recorder's index as the
 * satellite count. onCreate builds the units formatter and the altitude converter from fresh
 * settings. onViewCreated hides the distance and speed rows. updateValues rewrites the values on
 * each call. Without a sample, the rows other than the combined latitude/longitude show the
 * no-sensor-data text.
 */
package app.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Calibration;
import app.data.UnitConverter;
import app.data.Units;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.export.TrackPoint;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.myworkouts.R;

/**
 * The fragment displays numeric data which come from location provider.
 */
public class LocationFragment extends BaseFragment {

	/**
	 * Built in onCreate. While it is null, updateValues shows no-sensor-data for altitude,
	 * precision and speed.
	 */
	public UnitsFormatter locationModel;

	/**
	 * Looks the TextView up by id on every call. getView() must already return the inflated
	 * layout, so this only works after onCreateView.
	 */
	public final void setTextValue(final int id, final String value) {
		//noinspection ConstantConditions
		((TextView) getView().findViewById(id))
				.setText(value);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final WorkoutPrefs settings = MyWorkoutsApp.instance.createSettings();
		locationModel = new UnitsFormatter(settings);
		// gpsData is assigned here and read by updateValues to convert the sample's altitude.
		gpsData = locationModel.getAltitudeUnit();

		Calibration.buildConverter(locationModel.getSpeedUnit());
	}

	public UnitConverter gpsData;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location, container, false);
	}

	@SuppressLint("DefaultLocale")
	@Override public void updateValues() {
		// fragment not created
		if (getContext() == null)
			return;

		// update values
		final String noSensorData = getString(R.string.noSensorData);

		final TrackPoint track = WorkoutRecorder.instance.lastSample();
		// Read before the null check on the sample; the recorder's index is what the satellite row
		// displays.
		final int numSatellites = WorkoutRecorder.instance.index; // used as num_satellites
		if (track == null) {
			setTextValue(R.id.value_gps_pos_lat, noSensorData);
			setTextValue(R.id.value_gps_pos_lng, noSensorData);
			setTextValue(R.id.value_gps_altitude, noSensorData);
			setTextValue(R.id.value_gps_speed, noSensorData);
			setTextValue(R.id.value_gps_precision, noSensorData);
			setTextValue(R.id.value_gps_num_satellies, noSensorData);
		} else {
			setTextValue(R.id.value_gps_pos_lat, TrackPoint.formatCoordinate(track.getLatitude(), true));
			setTextValue(R.id.value_gps_pos_lng, TrackPoint.formatCoordinate(track.getLongitude(), false));
			// Six decimal places in the default locale, e.g. 48.1234567 and 11.5 give "48.123457;
			// 11.500000".
			setTextValue(R.id.value_gps_pos_lat_lng, String.format("%.6f", track.getLatitude()) + "; " + String.format("%.6f", track.getLongitude()));

			if (locationModel != null) {
				final double altitude;
				final String unitString;
				final String precisionUnit;
				final double precision;


				if (track.hasAltitude()) {
					// update altitude
					altitude = gpsData.convert(track.defaultAltitude);
					unitString = getString(locationModel.getAltitudeUnitResId());
					// %.0f rounds to a whole number, e.g. a converted 512.7 shows as 513 followed
					// by the unit label.
					setTextValue(R.id.value_gps_altitude, String.format("%.0f %s", altitude, unitString));
				} else {
					setTextValue(R.id.value_gps_altitude, noSensorData);
				}


				// update precision
				final double cm = track.distance * 100;
				// M and KM share metric precision and MILE uses feet. Any other unit
				// throws.
				switch (v.distanceUnit(locationModel.settings.getUnitDistance())) {
					case M:
					case KM:
						precision = Units.toFraction.convert(cm);
						break;
					case MILE:
						precision = Units.cmToFeet.convert(cm);
						break;
					default:
						throw new IllegalStateException();
				}
				// A second switch on the same setting picks the label, so the label and the
				// converter above come from the same unit.
				switch (v.distanceUnit(locationModel.settings.getUnitDistance())) {
					case M:
					case KM:
						precisionUnit = getString(R.string.unit_distance_m);
						break;
					case MILE:
						precisionUnit = getString(R.string.unit_distance_feet);
						break;
					default:
						throw new IllegalStateException();
				}
				// Whole-number output, e.g. a converted 3.6 shows as 4 followed by the unit label.
				setTextValue(R.id.value_gps_precision, String.format("%.0f %s", precision, precisionUnit));

			} else {
				// Without a formatter, only the coordinates and satellite count are filled.
				setTextValue(R.id.value_gps_altitude, noSensorData);
				setTextValue(R.id.value_gps_precision, noSensorData);
				setTextValue(R.id.value_gps_speed, noSensorData);
			}

			// update number of gps satellites
			setTextValue(R.id.value_gps_num_satellies, String.valueOf(numSatellites));
		}

	}

	/**
	 * Left empty, so stopwatch refreshes leave this page unchanged.
	 */
	@Override public void updateStopwatch() {
	}

	/**
	 * The speed row is hidden here even though updateValues may still write no-sensor-data into
	 * it.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		view.findViewById(R.id.label_gps_distance).setVisibility(View.GONE);
		view.findViewById(R.id.value_gps_distance).setVisibility(View.GONE);
		view.findViewById(R.id.label_gps_speed).setVisibility(View.GONE);
		view.findViewById(R.id.value_gps_speed).setVisibility(View.GONE);
	}

}
