/*
 * Plain holder for whole-track summary figures, plus optimization counters in a
 * TrackOptimizationStat created with each instance.
 */
package app.ride.muddle;

public class TrackMetrics {
    public double averageSpeed;
    public double maxSpeed;
    public double minAltitude;
    public double maxAltitude;
    public double totalAscent;
    public long durationMillis;
    public long movingMillis;
    public double averageHeartRate;
    public double maxHeartRate;
    public double averageCadence;
    public double maxCadence;
    public double totalDistance;
    public double pace;
    public long startTimeMillis;
    public long endTimeMillis;
    public long pauseMillis;
    public double maxGrade;
    public double minGrade;
    public double climbRate;
    public double descentRate;
    public double caloriesEstimate;
    public double efficiency;
    public double variability;
    public TrackOptimizationStat optimizationStats;

    public TrackMetrics(){
        this.optimizationStats = new TrackOptimizationStat();
    }


    /**
     * Scales to hundredths and rounds through float, e.g. 1.234 becomes 123.4 and then 123.
     */
    public static int toHundredths(double value) {
        return Math.round((float) (value * 100.0d));
    }

    /**
     * Same computation as toHundredths.
     */
    public static int roundToHundredths(double value) {
        return Math.round((float) (value * 100.0d));
    }
}
