package app.model.load;

/**
 * Workout totals over a time span. actualDuration is the span that scaleTo divides by.
 */
public class StatItem {

    public int type;

    public long calories;
    public double count;
    public long  du;
    public long  distanceSum;
    public long  ascentSum;
    public long  actualDuration;


    // ratio of each value of part to whole; all 1 if there is no part
    public static StatComponent computeComponents(StatItem part, StatItem whole)
    {
        StatComponent comp = new StatComponent();

        if (part == null) {
            comp.count = comp.du = comp.di = comp.ascent = comp.energy = 1;
            return comp;
        }

        // Field mapping: di comes from distanceSum, ascent from ascentSum, energy from calories.
        // When whole is 0, the ratio is -1 if part is positive and 1 otherwise.
        comp.count    = (whole.count > 0)       ?  part.count    / whole.count      : (part.count    > 0 ? -1 : 1);
        comp.du       = (whole.du > 0)          ?  part.du       / (double)whole.du : (part.du       > 0 ? -1 : 1);
        comp.di       = (whole.distanceSum > 0)     ?  part.distanceSum  / (double)whole.distanceSum   : (part.distanceSum > 0 ? -1 : 1);
        comp.ascent   = (whole.ascentSum > 0) ?  part.ascentSum / (double)whole.ascentSum : (part.ascentSum > 0 ? -1 : 1);
        comp.energy   = (whole.calories > 0)    ?  part.calories    / (double)whole.calories     : (part.calories > 0 ? -1 : 1);

        return comp;
    }


    /**
     * Only the sums are added. type and actualDuration are left untouched.
     */
    public void add(StatItem item)
    {
        count       += item.count;
        du          += item.du;
        distanceSum += item.distanceSum;
        ascentSum   += item.ascentSum;
        calories    += item.calories;
    }


    // returns a new item with the values scaled to targetTime
    public StatItem scaleTo(long targetTime)
    {
        final StatItem scaled = new StatItem();

        scaled.add(this);
        scaled.type = this.type;

        // actualDuration must be positive. For example, a 30-day bucket scaled to 7 days uses
        // factor 7/30, about 0.233.
        final double factor = targetTime / (double) this.actualDuration;
        scaled.actualDuration = targetTime;

        // Compound assignment casts back to long, so long fields truncate. For example, 1000 *
        // 0.2333 becomes 233.
        scaled.du *= factor;
        scaled.count *= factor;
        scaled.distanceSum *= factor;
        scaled.ascentSum *= factor;
        scaled.calories *= factor;

        return scaled;
    }


    @Override public String toString() {
        return "SItem{" +
                "actualIntDu[h]=" + (actualDuration / (3600*1000)) +
                ", du=" + du +
                ", #=" + count +
                ", cal=" + calories +
                ", type=" + type +
                '}';
    }
}
