package app.model.load;

public class StatComponent {

    public double du, count, di, ascent, energy;
    public double time;

    // m: value index
    public double valueAt(int m) {
        // Index order differs from field order: energy is 2 and comes before di. computeComponents
        // never sets time, so index 5 reads 0.
        switch (m) {
            case 0: return count;
            case 1: return du;
            case 2: return energy;
            case 3: return di;
            case 4: return ascent;
            case 5: return time;
            default:
                throw new IllegalStateException("m="+m);
        }
    }


    @Override public String toString() {
        return "SIComp{" +
                "du=" + du +
                ", #=" + count +
                ", di=" + di +
                ", i=" + ascent +
                ", c=" + energy +
                '}';
    }
}
