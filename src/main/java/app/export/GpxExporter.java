/*
 * Writes one workout as a GPX 1.1 XML file. exportFile opens a UTF-8 writer and emits the root
 * element, then calls writeMetadata, writeName and writeTrackPoints in document order before
 * closing the track and root elements. extensionFlags is a bit set tested through hasExtension: 1
 * adds point times, 2 elevations, 4 heart rate, 8 temperature, 16 cadence and 64 a pressure block.
 * The smoothed flag chooses which sample track the points are read from.
 */
package app.export;

import app.data.PressureSample;
import app.data.SensorType2;
import app.data.TemperatureData;
import app.data.Workout;
import app.data.WorkoutData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class GpxExporter {
	
	/**
	 * Both formatters are fixed to UTC with an English locale and a literal Z suffix.
	 * SimpleDateFormat keeps mutable state, so concurrent calls on one exporter can interfere with
	 * each other.
	 */
	public final DateFormat timeFormat;
	public final DateFormat timeMillisFormat;
	
	public final String creator;
	public final int extensionFlags;
	public final boolean smoothed;
	
	/**
	 * @param creator app version written into the metadata
	 * @param extensionFlags bit flags selecting the exported fields
	 * @param smoothedData if true, export the active samples instead of the raw ones
	 */
	public GpxExporter(String creator, int extensionFlags, boolean smoothedData) {
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", 
					Locale.ENGLISH);
			sdf.setLenient(false);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.timeFormat = sdf;
		}
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", 
					Locale.ENGLISH);
			sdf.setLenient(false);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.timeMillisFormat = sdf;
		}
		
		this.creator = creator;
		this.extensionFlags = extensionFlags;
		this.smoothed = smoothedData;
	}
	
	/**
	 * @param precision number of decimals 1 or 2
	 */
	public static String formatDecimal(double d, int precision) {
		if (precision == 2) {
			return String.format(Locale.ENGLISH, "%.2f", d);
		} else if (precision == 1) {
			return String.format(Locale.ENGLISH, "%.1f", d);
		}
		// other precision values unimplemented
		throw new IllegalArgumentException("precision 1|2");
	}
	
	/**
	 * The time written is the moment of export, not of the workout, formatted by timeFormat to
	 * whole seconds.
	 */
	public final void writeMetadata(Writer w) throws IOException {
		String now = timeFormat.format(new Date());
		w.write("<metadata><link href=\"https://www.trainlog.example/\"><text>TrainLog Android App v"+creator+"</text></link><time>"+now+"</time></metadata>\n");
	}
	
	/**
	 * Builds the track name from the workout date plus the note, or plus the workout type when the
	 * note is null or blank. A note longer than 12 characters is cut to its first 10 plus "...",
	 * so "Morning hill loop" becomes "Morning hi...". The date here uses the default time zone,
	 * unlike the UTC metadata time.
	 */
	public final void writeName(Writer w, Workout workout) throws IOException {
		w.write("<name>");
		StringBuilder sb = new StringBuilder();
		final Date execDate = new Date(workout.execDate);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(execDate);
		sb.append(date);
		sb.append(' ');
		String note = workout.note;
		
		if (note == null || note.trim().length() <= 0) {
			sb.append(workout.type);
		} else if (note.length() > 12) {
			sb.append(note.substring(0, 10)).append("...");
		} else {
			sb.append(note);
		}
		String name = sb.toString();
		
		sb = new StringBuilder(name.length()+20);
		// Escapes the XML special characters and writes every code point above 127 as a decimal
		// character reference, e.g. 'é' becomes &#233;.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String ent;
			switch (c) {
			case '&': ent="amp"; break;
			case '<': ent="lt"; break;
			case '>': ent="gt"; break;
			case '"': ent="quot"; break;
			default: ent=null;
			}
			if (ent != null) {
				sb.append('&').append(ent).append(';');
			} else if ((int)c > 127) {
				int cp = name.codePointAt(i);
				sb.append("&#").append(cp).append(';');
				// A code point outside the BMP spans two chars, so after emitting one reference
				// the loop skips the trailing surrogate.
				i += Character.charCount(cp) - 1;
			} else {
				sb.append(c);
			}
		}
		name = sb.toString();
		w.write(name);
		w.write("</name>\n");
	}
	
	/**
	 * Emits one trkseg per segment and one trkpt per point of the chosen track. Heart rate,
	 * cadence and temperature are looked up in the workout by point timestamp and collected in
	 * sensorExt. That buffer is wrapped in one extensions element only when it holds at least one
	 * value.
	 */
	public final void writeTrackPoints(Writer w, Workout workout) throws IOException {
		WorkoutData wod = workout.data;
		TrackData trackData;
		if (smoothed) {
			trackData = wod.getActiveSamples();
		} else {
			trackData = wod.rawSamples;
		}
		Iterator<Segment> segiter = trackData.segments.iterator();
		while (segiter.hasNext()) {
			Segment seg = segiter.next();
			w.write("<trkseg>\n");
			Iterator<TrackPoint> iter = seg.points.iterator();
			while (iter.hasNext()) {
				TrackPoint point = iter.next();
				StringBuilder sb = new StringBuilder(200);
				sb.append("<trkpt lat=\"")
				.append(point.getLatitude())
				.append('"');
				sb.append(" lon=\"")
				.append(point.getLongitude())
				.append("\">");
				Double altDouble = null;
				// Elevation needs both flag 2 and a stored altitude. The value is converted by
				// centiToDouble and printed with two decimals.
				if (hasExtension(2) && point.hasAltitude()) {
					altDouble = Double.valueOf(TrackPoint.centiToDouble(point.defaultAltitude));
				} 
				if (altDouble != null) {
					sb.append("<ele>");
					sb.append(formatDecimal(altDouble.doubleValue(), 2));
					sb.append("</ele>");
				}
				
				if (hasExtension(1)) {
					sb.append("<time>");
					// Point times keep milliseconds, unlike the metadata time.
					sb.append(timeMillisFormat.format(new Date(point.timestamp)));
					sb.append("</time>");
				}
				// 0x1c: heart rate, temperature or cadence requested
				if ((extensionFlags & 0x1c) != 0) {
					StringBuilder sensorExt = new StringBuilder();
					if (hasExtension(4)) {
						Short hv = workout.valueAt(SensorType2.HRM, point.timestamp);
						if (hv != null) {
							int heart = hv.intValue();
							sensorExt.append("<gpxtpx:hr>").append(heart).append("</gpxtpx:hr>");						
						}
					}
					if (hasExtension(16)) {
						Short hv = workout.valueAt(SensorType2.CAD, point.timestamp);
						if (hv != null) {
							int cadence = hv.intValue();
							sensorExt.append("<gpxtpx:cad>").append(cadence).append("</gpxtpx:cad>");
						}
					}
					if (hasExtension(8)) {
						Short hv = workout.valueAt(SensorType2.ENV, point.timestamp);
						if (hv != null) {
							// The raw short is mapped to a float through CELSIUS_RANGE and written
							// with one decimal.
							float temperature = TemperatureData.CELSIUS_RANGE.toFloat(hv);
							String tc = formatDecimal(temperature, 1);
							sensorExt.append("<gpxtpx:atemp>").append(tc).append("</gpxtpx:atemp>");
						}
					}
					if (hasExtension(64)) {
						Short s = workout.valueAt(SensorType2.PRESSURE, point.timestamp);
						if (s != null) {
							float pres = PressureSample.reference.toFloat(s);
							sb.append("<gpxtpx:Extensions>");
							sb.append("<pressure>").append(formatDecimal(pres, 2)).append("</pressure>");
							sb.append("</gpxtpx:Extensions>");					
						}
					}
					
					if (sensorExt.length() != 0) {
						sb.append("<extensions><gpxtpx:TrackPointExtension>");
						sb.append(sensorExt);
						sb.append("</gpxtpx:TrackPointExtension></extensions>");
					}
				}
				sb.append("</trkpt>\n");
				String pointXml = sb.toString();				
				w.write(pointXml);
			}
			w.write("</trkseg>\n");
		}
	}
	
	/**
	 * The finally block closes the buffered writer first, so buffered text is flushed, and then
	 * the raw stream. An exception thrown while writing still propagates, and any partly written
	 * file is left in place.
	 */
	public void exportFile(Workout workout, File file) throws IOException {
		Writer writer = null;
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
			writer.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"\n xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"TrainLog\" version=\"1.1\"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\">\n");
			
			writeMetadata(writer);

			writer.write("<trk>\n");
			
			writeName(writer, workout);
			writeTrackPoints(writer, workout);
			
			writer.write("</trk>\n");		
			writer.write("</gpx>");
			
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// close failures are ignored
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// close failures are ignored
				}
			}
		}
	}
	
	/**
	 * True only when every bit of ext is set in extensionFlags, so hasExtension(12) needs both 4
	 * and 8.
	 */
	public final boolean hasExtension(int ext) {
		return (extensionFlags & ext) == ext;
	}

}
