/*
 * Resolves the zone colour resources once into arrays that callers index by zone number.
 * zoneColors, zoneBarColors and zoneTextColors each hold ten entries, zones 0 to 8 followed by the
 * P entry, and coarseZoneTextColors holds three. The arrays are filled only in the constructor, so
 * an instance keeps the colours of the context it was built with.
 */
package app.workout.support;

import android.content.Context;
import android.content.res.Resources;

import org.myworkouts.R;

/**
 * Zone color set, read from the resources.
 *
 * - zoneColors for the zones
 * - zoneBarColors like zoneColors, but with its own color for zone 0
 * - zoneTextColors for text on a zone
 * - coarseZoneTextColors for text, using only three colors
 */
public class ZoneColors {

    public final int[] zoneColors;
    public final int[] zoneBarColors;
    public final int[] zoneTextColors;
    public final int[] coarseZoneTextColors;

    public ZoneColors(Context context) {
        Resources res = context.getResources();

        // Index 9 holds zoneP, after the numbered zones; getZoneCount leaves it out.
        zoneColors = new int[] {
                res.getColor(R.color.zone0),
                res.getColor(R.color.zone1),
                res.getColor(R.color.zone2),
                res.getColor(R.color.zone3),
                res.getColor(R.color.zone4),
                res.getColor(R.color.zone5),
                res.getColor(R.color.zone6),
                res.getColor(R.color.zone7),
                res.getColor(R.color.zone8),
                res.getColor(R.color.zoneP)
        };

        zoneBarColors = new int[] {
                res.getColor(R.color.zone0BarChart),
                res.getColor(R.color.zone1),
                res.getColor(R.color.zone2),
                res.getColor(R.color.zone3),
                res.getColor(R.color.zone4),
                res.getColor(R.color.zone5),
                res.getColor(R.color.zone6),
                res.getColor(R.color.zone7),
                res.getColor(R.color.zone8),
                res.getColor(R.color.zoneP)
        };

        zoneTextColors = new int[] {
                res.getColor(R.color.zoneText0),
                res.getColor(R.color.zoneText1),
                res.getColor(R.color.zoneText2),
                res.getColor(R.color.zoneText3),
                res.getColor(R.color.zoneText4),
                res.getColor(R.color.zoneText5),
                res.getColor(R.color.zoneText6),
                res.getColor(R.color.zoneText7),
                res.getColor(R.color.zoneText8),
                res.getColor(R.color.zoneTextP)
        };

        coarseZoneTextColors = new int[] {
                res.getColor(R.color.coarseZoneText0),
                res.getColor(R.color.coarseZoneText1),
                res.getColor(R.color.coarseZoneText2)
        };

    }

    /**
     * Example: the ten entries in zoneColors give 9, counting zones 0 to 8 but not the P entry;
     * the bar and text arrays have the same length, so the count holds for them too.
     */
    public int getZoneCount() {
        return zoneColors.length - 1; // all but the last entry
    }
}
