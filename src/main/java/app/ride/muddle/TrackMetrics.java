package app.ride.muddle;

public class TrackMetrics {
    public double avgSpeed;
    public double maxSpeed;
    public double minAltitude;
    public double maxAltitude;
    public double totalAscent;
    public long totalTime;
    public long movingTime;
    public double avgHeartRate;
    public double maxHeartRate;
    public double avgCadence;
    public double maxCadence;
    public double totalDistance;
    public double avgPace;
    public long startTime;
    public long endTime;
    public long pauseTime;
    public double maxGrade;
    public double minGrade;
    public double avgAscent;
    public double avgDescent;
    public double calories;
    public double efficiency;
    public double consistency;
    public TrackOptimizationStat optimizationStats;

    /**
     * Starts with an empty TrackOptimizationStat.
     */
    public TrackMetrics(){
        this.optimizationStats = new TrackOptimizationStat();
    }


    /**
     * Scales by 100 and rounds half up through float, e.g. 3.14159 gives 314. Results beyond the
     * int range clamp. roundToHundredths computes the same.
     */
    public static int toHundredths(double value) {
        return Math.round((float) (value * 100.0d));
    }

    public static int roundToHundredths(double value) {
        return Math.round((float) (value * 100.0d));
    }
}
