/*
 * Options for a new workout with their defaults, plus heart-rate limits from which computeHrZones
 * builds zone boundaries.
 */
package app.data;

public class WorkoutInit {
    public String type = "___";
    public int level = 2;
    public String note = "";
    public boolean flag;

    public int hrFrom, hrTil, hrMin, hrMax;
    public int[] zones;

    public int[] computeHrZones() {
        // hrMin and hrMax are narrowed to short, as hrFrom and hrTil are below; every factor, the
        // middle one included, is set to 0.2.
        ZoneBounds bounds = new ZoneBounds((short) hrMin, (short) hrMax);
        bounds.setRange((short) hrFrom, (short) hrTil);
        bounds.setAllFactors(0.2f);
        bounds.midFactor = 0.2f;
        return bounds.computeBoundaries();
    }


    @Override
    public String toString() {
        // flag and zones are not printed.
        return new StringBuilder()
                .append("WorkoutInit{type=").append(type)
                .append(", level=").append(level)
                .append(", note='").append(note).append('\'')
                .append(", hrFrom=").append(hrFrom)
                .append(", hrTil=").append(hrTil)
                .append(", hrMin=").append(hrMin)
                .append(", hrMax=").append(hrMax).append('}')
                .toString();
    }
}
