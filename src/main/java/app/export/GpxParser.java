/*
 * Reads a GPX document from the pull parser held in the parser field into a new Workout. readGpx
 * must start with the parser on the gpx start tag; it walks the metadata, trk and rte elements.
 * Each trkseg and each rte becomes one segment of raw samples, with points built by
 * readTrackPoint. Every point passes through fixTimestamp, which keeps lastTime as running state;
 * lastTime is never reset here, so it carries over if readGpx runs twice on one instance. Unknown
 * elements are passed over whole by skipElement.
 */
package app.export;

import android.util.Log;

import app.data.Workout;
import app.data.Workout.Kind;
import app.data.Workout.LoadState;
import app.data.WorkoutData;
import app.device.IsoDates;
import app.device.ObjectIds;

import i.v.v;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpxParser {

	/**
	 * Time of the latest accepted point in epoch milliseconds; 0 means no point has been seen yet.
	 */
	public long lastTime;

	/**
	 * Must be set and positioned before readGpx is called. Every read method advances this shared
	 * cursor.
	 */
	public XmlPullParser parser;

	public GpxParser() {
	}

	/**
	 * A point with no time (0) gets execDate when lastTime is still 0, or the current time if
	 * execDate is 0 as well. Otherwise it gets lastTime plus 5000 ms. A point earlier than
	 * lastTime is moved to lastTime plus 5000, so with lastTime 10000 a point at 8000 becomes
	 * 15000; any other point keeps its time and lastTime follows it. lastTime also feeds the
	 * workout duration.
	 */
	public final void fixTimestamp(Workout workout, TrackPoint tp) {
		final long DELTA_MILLIS = 5000;
		if (tp.timestamp == 0) {
			if (lastTime == 0) {
				lastTime = workout.execDate;
				if (lastTime == 0) {
					lastTime = System.currentTimeMillis();
				}
			} else {
				lastTime += DELTA_MILLIS;
			}
			tp.timestamp = lastTime;

		} else {
			// A point at exactly lastTime is accepted unchanged, so equal timestamps stay equal.
			if (lastTime == 0 || tp.timestamp >= lastTime) {
				lastTime = tp.timestamp;
			} else {
				lastTime += DELTA_MILLIS;
				tp.timestamp = lastTime;
			}
		}

	}

	/**
	 * Any exception while parsing is logged and yields null.
	 */
	public final Date parseDate(String s) {
		try {
			ParsePosition pos = new ParsePosition(0);
			return IsoDates.parse(s, pos);
		} catch (Exception e) {
			Log.w("trainlog-GpxI", "unable to parse date: " + s + " e=" + e);
		}
		return null; // unparseable
	}

	/**
	 * Expects the cursor on the start tag of tag and leaves it on the matching end tag. An empty
	 * element returns "", and a nested child element makes require throw.
	 */
	public final String readText(String tag) throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		parser.require(XmlPullParser.START_TAG, null, tag);
		if (parser.next() == XmlPullParser.TEXT) {
			sb.append(parser.getText());
			parser.nextTag();
		}	
		parser.require(XmlPullParser.END_TAG, null, tag);
		return sb.toString();
	}	
	
	public final TrackPoint readTrackPoint(String ptTag) throws XmlPullParserException, IOException {
		TrackPoint tpt;
		parser.require(XmlPullParser.START_TAG, null, ptTag);
		// A missing lat or lon attribute makes Double.valueOf throw NullPointerException, and a
		// malformed number throws NumberFormatException. Neither is caught here.
		Double lat = Double.valueOf(parser.getAttributeValue(null, "lat"));
		Double lon = Double.valueOf(parser.getAttributeValue(null, "lon"));

		final String ELE = "ele";
		final String TIME = "time";

		double alt = 0;
		boolean hasAlt = false;
		Date date = null;

		// Loops over the point's child elements until its own end tag. ele and time are read, and
		// any other element is skipped whole, so nested extensions are ignored.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (ELE.equals(name)) {
				alt = Double.valueOf(readText(ELE)).doubleValue();
				hasAlt = true;
			} else if (TIME.equals(name)) {
				date = parseDate(readText(TIME));
			} else {
				skipElement();
			}
		}

		// A missing or unparseable time leaves timestamp 0, which fixTimestamp later replaces.
		long timestamp = date == null ? 0 : date.getTime();

		if (hasAlt) {
			tpt = new TrackPoint(timestamp, lat, lon, alt);
		} else {
			tpt = new TrackPoint(timestamp, lat, lon);
		}
		return tpt;
	}

	/**
	 * A name inside metadata always sets the note, while a name inside trk, trkseg or rte is read
	 * only when the v.isEmpty check on the note passes. After the loop, execDate falls back to the
	 * current time. Duration is lastTime minus execDate, clamped at 0, so execDate 1000000 with a
	 * last point at 1600000 gives 600000.
	 */
	public final Workout readGpx() throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "gpx");
		Workout workout = new Workout();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("metadata".equals(name)) {

				parser.require(XmlPullParser.START_TAG, null, "metadata");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					name = parser.getName();
					if ("name".equals(name)) {
						String tname = readText("name");
						workout.note = tname;
					} else if ("time".equals(name)) {
						Date date = parseDate(readText("time"));
						if (date != null) {
							workout.execDate = date.getTime();
						}
					} else {
						skipElement();
					}
				}
			} else if ("trk".equals(name)) {

				parser.require(XmlPullParser.START_TAG, null, "trk");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					name = parser.getName();
					if ("trkseg".equals(name)) {
						parser.require(XmlPullParser.START_TAG, null, "trkseg");
						TrackData trackData;
						Segment segment = new Segment();

						// Segments from every trkseg and rte are appended to the same raw sample
						// track, which is created on first use. A file with two tracks therefore
						// yields one workout whose segments follow document order.
						WorkoutData data = workout.getData();
						if (data.rawSamples == null) {
							data.rawSamples = new TrackData();
						}
						trackData = data.rawSamples;
						trackData.segments.add(segment);
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							String tag = parser.getName();
							if ("trkpt".equals(tag)) {
								TrackPoint tp = readTrackPoint("trkpt");

								fixTimestamp(workout, tp);
								segment.points.add(tp);
							} else if ("name".equals(tag)) {
								if (v.isEmpty(workout.note)) {
									workout.note = readText("name");
								} else {
									skipElement();
								}
							} else {
								skipElement();
							}
						}
					} else if ("name".equals(name)) {
						if (v.isEmpty(workout.note)) {
							workout.note = readText("name");
						} else {
							skipElement();
						}
					} else {
						skipElement();
					}
				}
			} else if ("rte".equals(name)) {
				parser.require(XmlPullParser.START_TAG, null, "rte");
				TrackData trackData;
				Segment segment = new Segment();

				WorkoutData data = workout.getData();
				if (data.rawSamples == null) {
					data.rawSamples = new TrackData();
				}
				trackData = data.rawSamples;
				trackData.segments.add(segment);
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String tag = parser.getName();
					if ("rtept".equals(tag)) {
						TrackPoint tp = readTrackPoint("rtept");
						fixTimestamp(workout, tp);
						segment.points.add(tp);
					} else if ("name".equals(tag)) {
						if (v.isEmpty(workout.note)) {
							workout.note = readText("name");
						} else {
							skipElement();
						}
					} else {
						skipElement();
					}
				}

			} else {
				skipElement();
			}
		}

		long start = workout.execDate;
		if (start == 0) {
			start = System.currentTimeMillis();
			workout.execDate = start;
		}
		long duration = lastTime - start;
		if (duration < 0) {
			duration = 0;
		}

		workout.type = "GPX";
		workout.kind = Kind.GPX;
		workout.level = 0;
		workout.duration = duration;
		// These fields mark the workout as a fully loaded, changed, never-synced import with a new
		// external id.
		workout.extId = ObjectIds.nextId();
		workout.lastUpdated = System.currentTimeMillis();
		workout.lastSynced = 0;
		workout.loadState = LoadState.FULL;
		workout.dataChanged = true;
		workout.updateCompression();
		return workout;
	}

	/**
	 * Must start on a start tag and ends on its matching end tag by counting depth. For
	 * <a><b/></a> the depth goes 1, 2, 1, 0.
	 */
	public final void skipElement() throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
