/*
 * Writes a workout as a tab-separated text file with a header row and one row per sample. The
 * shared row array holds one slot per column, in the order set by writeHeaders. Each writer method
 * clears the array, fills the slots it knows and calls writeRow, which formats the array into the
 * reused line buffer and writes it to writeHeader. export calls writeTrackSamples when
 * workout.hasSamples() is true and writeRouteSamples otherwise.
 */
package app.export;

import android.annotation.SuppressLint;

import app.data.ColorPreset;
import app.data.HistogramData;
import app.data.PressureSample;
import app.data.ScalarReading;
import app.data.SensorType2;
import app.data.SpeedSample;
import app.data.TemperatureData;
import app.data.TimeRange;
import app.data.Timeline;
import app.data.Workout;
import app.data.WorkoutData;
import app.ride.muddle.OptimizerConfig;
import app.ride.muddle.SegmentStats;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class TextExporter {

	/**
	 * Uses the default time zone and appends its numeric offset, such as +0100.
	 */
	@SuppressLint("SimpleDateFormat")
	public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Has exactly 22 slots, matching the 22 header names; index i is column i of every row.
	 */
	public final Object[] row = new Object[22];
	public final StringBuffer line = new StringBuffer(700);
	/**
	 * The open output writer for the current export, assigned and closed within export.
	 */
	public OutputStreamWriter writeHeader;

	public TextExporter() {
	}

	public final void writeHeaders() throws IOException {
		clearRow();
		int i = 0;
		row[i++] = "DATE_TIME";
		row[i++] = "TIMESTAMP";
		row[i++] = "HEART_RATE";
		row[i++] = "CADENCE";
		row[i++] = "SPEED_SENSOR";
		row[i++] = "SPEED_GPS";
		row[i++] = "SPEED_SMOOTHED";
		row[i++] = "PRESSURE";
		row[i++] = "TEMPERATURE";
		row[i++] = "LATITUDE_6";
		row[i++] = "LONGITUDE_6";
		row[i++] = "ACCURACY_GPS";
		row[i++] = "ALTITUDE_GPS";
		row[i++] = "ALTITUDE_BARO";
		row[i++] = "ALTITUDE_SMOOTHED";
		row[i++] = "DISTANCE_SENSOR";
		row[i++] = "DISTANCE_GPS";
		row[i++] = "BEARING";
		row[i++] = "SLOPE_GPS";
		row[i++] = "SLOPE_SMOOTHED";
		row[i++] = "V_SPEED_GPS";
		row[i++] = "V_SPEED_SMOOTHED";
		writeRow();
	}

	public final void clearRow() {
		for (int i = 0; i < row.length; i++) {
			row[i] = null;
		}
	}

	/**
	 * The header row is written before the load and sample-count checks. A workout that is not
	 * fully loaded, or has no samples, still produces a file containing only the header.
	 * Exceptions from writing propagate after the writer is closed.
	 */
	public void export(Workout workout, ColorPreset key, File file,
			boolean smoothed) throws IOException {

		try {
			writeHeader = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writeHeaders();

			if (!workout.isFullyLoaded()) {
				return;
			}
			if (workout.data.sampleCount() == 0) {
				return;
			}
			if (workout.hasSamples()) {
				writeTrackSamples(workout, smoothed);
			} else {
				writeRouteSamples(workout);
			}

		} finally {
			Closeable closeable = writeHeader;
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					// close failures are ignored
				}
			}
		}
	}

	/**
	 * Steps through each time range of data.samples, using the smallest bucketSize among the
	 * series that are present as the step. Every series is sampled at the offset from the range
	 * start. With no series present, nothing is written. Column 4 takes the first value found
	 * among the two series tried in order, and each such value adds speed times step divided by
	 * 1000 to the running distance in column 15.
	 */
	public final void writeRouteSamples(Workout workout) throws IOException {
		WorkoutData data = workout.data;
		HistogramData heartRateData = data.heartRateSeries;
		HistogramData cadenceData = data.cadenceSeries;
		HistogramData speedData = data.speedSeries;
		HistogramData altitudeData = data.pressureSeries;
		HistogramData temperatureData = data.temperatureSeries;
		HistogramData powerData = data.powerSeries;

		HistogramData[] all = { heartRateData, cadenceData, speedData,
				altitudeData, temperatureData, powerData };
		// Integer.MAX_VALUE means no series was seen; it becomes -1 so the return below fires.
		int valuesCount = Integer.MAX_VALUE;
		for (HistogramData d : all) {
			if (d != null) {
				valuesCount = Math.min(valuesCount, d.bucketSize);
			}
		}
		if (valuesCount == Integer.MAX_VALUE) {
			valuesCount = -1;
		}

		if (valuesCount < 0) {
			return;
		}

		double distance = 0;
		Timeline head = data.samples;
		if (head == null) {
			return;
		}

		int seghi = -1;
		// seghi counts ranges from 0 and is the segment index passed to each series lookup.
		for (TimeRange segment : head) {
			seghi++;
			final long firstt = segment.startTime;
			final long lastt = segment.endTime;
			final long delta = valuesCount;

			// The end time is exclusive, so a range from 0 to 3000 with step 1000 yields rows at
			// 0, 1000 and 2000.
			for (long t = firstt; t < lastt; t += delta) {
				clearRow();
				row[0] = timeFormat.format(new Date(t));
				row[1] = t;
				Float speed = null;

				if (heartRateData != null) {
					Short heart = sampleSensor(heartRateData, seghi, firstt, t);
					if (heart != null) {
						row[2] = heart;
					}
				}
				if (speedData != null) {
					Short hs = sampleSensor(speedData, seghi, firstt, t);
					if (hs != null) {
						row[3] = hs;
					}
				}
				if (cadenceData != null) {
					Short cadence = sampleSensor(cadenceData, seghi, firstt, t);
					if (cadence != null) {
						float temperature = TemperatureData.CELSIUS_RANGE
								.toFloat(cadence);
						row[8] = temperature;
					}
				}
				if (powerData != null) {
					Short b = sampleSensor(powerData, seghi, firstt, t);
					if (b != null) {
						float hs = PressureSample.reference
								.toFloat(b);
						row[7] = hs;
					}
				}
				if (altitudeData != null) {
					Short b = sampleSensor(altitudeData, seghi, firstt, t);
					if (b != null) {
						speed = ScalarReading.LOW_RANGE.toFloat(b);
					}
				}
				if (speed == null && temperatureData != null) {
					Short b = sampleSensor(temperatureData, seghi, firstt, t);
					if (b != null) {
						speed = SpeedSample.RANGE_MS.toFloat(b);

					}
				}

				if (speed != null) {
					row[4] = speed; // speed sensor column
					// A value of 5.0 with a step of 1000 adds 5.0. The total runs across all
					// ranges without being reset.
					distance += (speed * delta) / 1000f;
					row[15] = distance;
				}
				writeRow();
			}
		}
	}

	/**
	 * Writes one row per point of every segment of the chosen track. When the track has no stats
	 * yet, CalculatedStats.calculate runs first with a default OptimizerConfig. Sensor columns are
	 * looked up in the workout by the point timestamp.
	 */
	public final void writeTrackSamples(Workout workout, boolean smoothed)
			throws IOException {

		TrackData trackData = smoothed ? workout.data.getActiveSamples() : workout.data.rawSamples;

		if (trackData.stats == null) {
			CalculatedStats loader = new CalculatedStats();
			OptimizerConfig config = new OptimizerConfig();
			loader.calculate(trackData, config, false);
		}

		Iterator<Segment> segiter = trackData.segments.iterator();
		while (segiter.hasNext()) {
			Segment seg = segiter.next();
			Iterator<TrackPoint> iter = seg.points.iterator();

			while (iter.hasNext()) {
				TrackPoint point = iter.next();
				clearRow();
				row[0] = timeFormat.format(new Date(point.timestamp));
				row[1] = point.timestamp;
				row[9] = point.latitudeE6;
				row[10] = point.longitudeE6;
				// Only a positive distance fills column 11, rounded and narrowed to short.
				if (point.distance > 0) {
					row[11] = (short) Math.round(point.distance);
				}
				SegmentStats stats = point.altitudeData;
				if (stats != null) {
					row[16] = stats.totalDistance;
					row[17] = stats.bearing;
					row[5] = stats.speed;
					row[6] = stats.altitudeChange;
					row[20] = stats.ratePerMinute;
					row[21] = stats.smoothedSpeed;
					row[18] = stats.gradient;
					row[19] = stats.curvature;
				}
				long sti = point.timestamp;

				Short pressureValue = workout.valueAt(SensorType2.PRESSURE, sti);

				Float pressureReading = null;
				if (pressureValue != null) {
					pressureReading = PressureSample.reference
							.toFloat(pressureValue);
				}
				// Column 13 holds the altitude that TrackData.pressureToAltitude derives from the
				// pressure, and column 7 holds the pressure itself.
				if (pressureReading != null) {
					row[13] = (double) TrackData.pressureToAltitude(pressureReading);
					row[7] = pressureReading;
				}
				
				Float speedReading = null;
				// -1000000 marks a missing altitude
				int ialt = point.getAltitude();
				if (ialt != -1000000) {
					row[14] = TrackPoint.centiToDouble(ialt);
				}
				int dalt = point.defaultAltitude;
				if (dalt != -1000000) {
					row[12] = TrackPoint.centiToDouble(dalt);
				}

				Short hval = workout.valueAt(SensorType2.HRM, sti);
				if (hval != null) {
					row[2] = hval;
				}
				Short cval = workout.valueAt(SensorType2.CAD, sti);
				if (cval != null) {
					row[3] = cval;
				}
				Short tval = workout.valueAt(SensorType2.ENV, sti);
				if (tval != null) {
					float temperature = TemperatureData.CELSIUS_RANGE
							.toFloat(tval);
					row[8] = temperature;
				}
				Short svr = workout.valueAt(SensorType2.SDM_SPEED, sti);
				if (svr != null) {
					speedReading = ScalarReading.LOW_RANGE.toFloat(svr);
				}
				// The second speed lookup runs only when the first found nothing, so the first
				// takes precedence in column 4.
				if (speedReading == null) {
					Short svalue = workout.valueAt(SensorType2.BIKE_SPEED,
							sti);
					if (svalue != null) {
						speedReading = SpeedSample.RANGE_MS.toFloat(svalue);
					}
				}

				if (speedReading != null) {
					row[4] = speedReading;
				}

				writeRow();
			}
		}
	}

	/**
	 * A negative value from valueAt is treated as absent and gives null. t - segfirst makes the
	 * lookup relative to the range start, so t 5000 in a range starting at 2000 looks up 3000.
	 */
	public final Short sampleSensor(HistogramData data, int seghi, long segfirst,
			long t) {
		short v = data.valueAt(seghi, t - segfirst);
		if (v < 0) {
			return null;
		}
		return v;
	}

	/**
	 * Joins the 22 slots with tabs and ends the line with a newline. Float and Double values get
	 * two decimals in US format, while NaN, infinite and null values leave an empty cell. Any
	 * other value is written with its toString.
	 */
	public final void writeRow() throws IOException {
		line.setLength(0);
		boolean first = true;
		for (Object value : row) {
			if (first) {
				first = false;
			} else {
				line.append("\t");
			}
			if (value instanceof Float) {
				final float f = ((Float)value).floatValue();
				if (!Float.isInfinite(f) && !Float.isNaN(f)) {
					line.append(String.format(Locale.US, "%.2f", value));
				}
			} else if (value instanceof Double) {
				final double f = ((Double)value).doubleValue();
				if (!Double.isInfinite(f) && !Double.isNaN(f)) {
					line.append(String.format(Locale.US, "%.2f", value));
				}
			} else if (value != null) {
				line.append(value);
			}
		}
		line.append("\n");

		writeHeader.write(line.toString());
	}

}
