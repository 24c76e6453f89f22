/*
 * Exercises model helpers with fixed inputs and known outputs: unit conversions and formatting,
 * zone and histogram arithmetic, polyline delta coding and object id generation. Only the
 * formatter checks need the Robolectric application, for strings and preferences. The rest is
 * plain arithmetic on static helpers and small value objects.
 */
package org.myworkouts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.data.HeightUnit;
import app.data.SampleHistogram;
import app.data.ScalarReading;
import app.data.Units;
import app.data.ZoneBounds;
import app.data.ZoneHistogram;
import app.device.ObjectIds;
import app.export.PolylineCodec;
import app.workout.support.UnitsFormatter;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model rules the screens rest on: units, zones, histograms, track coding and ids. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void unitConversionsAndLabels() {
        // 100 cm/s is 1 m/s, and 1 m/s times 3.6 is 3.6 km/h. At 300 cm/s, that is 3 m/s, a
        // kilometre takes 1000 / 3 = 333.3 s.
        assertEquals(3.6, Units.cmPerSecToKmh.convert(100), 1e-9);
        assertEquals(333.3, Units.pacePerKm.convert(300), 0.1);
        assertTrue(Double.isNaN(Units.pacePerKm.convert(5)));      // standing still: no pace
        assertTrue(Double.isNaN(Units.metersToMiles.convert(Double.NaN)));
        // 500 kcal at 4.1868 kJ each gives 2093.4 kJ.
        assertEquals(2093.4, Units.kcalToKj.convert(500), 1e-9);

        Context context = RuntimeEnvironment.getApplication();
        // 180 cm is 70.87 in, which is 5 ft plus 10.87 in, shown with one decimal.
        assertEquals("5 ft 10.9 in", UnitsFormatter.formatBodyHeight(context, 180, HeightUnit.FEET_INCHES));
        assertEquals("180 cm", UnitsFormatter.formatBodyHeight(context, 180, HeightUnit.CM));
        assertEquals(R.string.unit_distance_mile, UnitsFormatter.distanceUnitResIdForSetting("MILE"));
        // an unknown or missing setting falls back to km, not to an exception
        assertEquals(R.string.unit_distance_km, UnitsFormatter.distanceUnitResIdForSetting(null));
        // An unrecognised incline setting falls back to metres.
        assertEquals(R.string.unit_incline_m, UnitsFormatter.inclineUnitResId("bogus"));

        // a foot pod's speed is kept in m/s: 3.0 m/s reads 10.8 km/h, or 6.7 mph
        short footPodSpeed = ScalarReading.LOW_RANGE.toShort(3.0f);
        // 3.0 m/s times 3.6 is 10.8 km/h; 3.0 × 3600 / 1609.344 is about 6.71 mph.
        assertEquals(10.8f, new UnitsFormatter(MyWorkoutsApp.instance.createSettings()).getPaceFormat().toFloat(footPodSpeed), 0.05f);
        // A fresh settings object is created after this commit, so the second formatter sees miles
        // per hour.
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("unitSpeed", "MILES_PER_HOUR").commit();
        assertEquals(6.7f, new UnitsFormatter(MyWorkoutsApp.instance.createSettings()).getPaceFormat().toFloat(footPodSpeed), 0.05f);
    }

    @Test
    public void zoneLookupAndShares() {
        int[] bounds = {100, 120, 140};
        // A value below the first bound is zone 0. A value equal to a bound already belongs to the
        // zone above it. A value past the last bound gets index 3, the length of the array.
        assertEquals(0, ZoneBounds.findZoneIndex((short) 99, bounds));
        assertEquals(1, ZoneBounds.findZoneIndex((short) 100, bounds));
        assertEquals(3, ZoneBounds.findZoneIndex((short) 200, bounds));

        // values 60..62, one second each, each in its own zone: shares add up to exactly 1000
        ZoneHistogram zones = new ZoneHistogram(new long[]{1, 1, 1}, new int[]{60, 61, 62, 63, 64, 65}, 60);
        assertEquals(3, zones.totalTime);
        // Each of three equal seconds is worth 333.3 per mille. The rounding remainder lands on
        // the middle zone so that the shares total exactly 1000, and the empty zones read 0.
        assertArrayEquals(new int[]{333, 334, 333, 0, 0, 0}, zones.zonePercents);

        // Counts for values 40, 41 and 42 against a single bound at 41. The 5 samples at 40 fall
        // below it, the 7 at 42 fall above it, and the empty count at 41 adds nothing.
        SampleHistogram histogram = new SampleHistogram(new long[]{5, 0, 7}, new int[]{41}, 40);
        assertEquals(12, histogram.total);
        assertEquals(5, histogram.buckets[0].length);
        assertEquals(7, histogram.buckets[1].length);
    }

    @Test
    public void polylineRoundTrip() {
        short[] values = new short[300];
        // 300 values stepping by 37 and wrapping within -250..249 give mixed signs and large
        // jumps.
        for (int i = 0; i < values.length; i++) values[i] = (short) ((i * 37) % 500 - 250);
        String encoded = new PolylineCodec().encodeDeltas(values);
        assertTrue(encoded.contains(" "));                        // long lines are broken up
        List<Long> deltas = PolylineCodec.decode(encoded, 0);
        assertEquals(values.length, deltas.size());
        long value = 0;
        for (int i = 0; i < values.length; i++) {
            // The first decoded entry is the absolute value; each later entry is a difference from
            // the value before it.
            value = i == 0 ? deltas.get(0) : value + deltas.get(i);
            assertEquals(values[i], value);
        }
        // An empty input encodes to an empty string.
        assertEquals("", new PolylineCodec().encodeDeltas(new short[0]));
    }

    @Test
    public void objectIdsAreValidAndDistinct() {
        ObjectIds.setMachineId("0123456789ABCDEF");
        String a = ObjectIds.nextId();
        String b = ObjectIds.nextId();
        assertTrue(a, ObjectIds.isValidId(a));
        // Characters 8 to 19 of an id are the first twelve characters of the machine id,
        // lower-cased.
        assertEquals("0123456789ab", a.substring(8, 20));
        assertNotEquals(a, b);
        // The AssertionError is reached only if setMachineId accepts the short id; the expected
        // exception jumps past it.
        try {
            ObjectIds.setMachineId("short");
            throw new AssertionError("a short machine id was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
