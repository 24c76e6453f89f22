/*
 * Public, mutable tuning defaults. minDurationMillis stands in for a missing time step in
 * SegmentStats.update, and minPoints and distanceThreshold set the minimum window in
 * WindowSearcher.findWindow.
 */
package app.ride.muddle;

public class OptimizerConfig {
    public boolean enabled;
    public double smoothingFactor = 0.41666666666666663d;
    public long minDurationMillis = 1000L;
    public double maxGapDistance = 3.0d;
    public double minGradient = -5.0d;
    public double maxGradient = 2.5d;
    public double minSpeedLimit = -2.5d;
    public double maxSpeedLimit = 48.0d;
    public long shortGapMillis = 6500L;
    public long longGapMillis = 12500L;
    public int minPoints = 3;
    public double distanceThreshold = 3.0d;
    public SpeedProfile speedProfile = new SpeedProfile();

    /**
     * Each instance owns a fresh SpeedProfile, and its defaults are filled in here.
     */
    public OptimizerConfig() {
        this.speedProfile.windowSize = 15;
        this.speedProfile.maxSpeed = 60.0d;
        this.speedProfile.baseSpeed = 0.6944444444444444d;
        this.speedProfile.climbLimit = 20.0d;
        this.speedProfile.descentLimit = 2.5d;
        this.speedProfile.accelLimit = 5.0d;
        this.speedProfile.brakeLimit = 3.5d;
    }
}
